/*
 * Writes a NatTable export into an Apache POI workbook. The export framework calls exportBegin
 * first, then exportLayerBegin for each layer, exportRowBegin for each row and exportCell for each
 * cell, and exportEnd last. The workbook, the current sheet, the current row and a cache of cell
 * styles are shared between these calls, and exportBegin resets all of them. exportCell writes
 * numbers and dates as typed values and gives each cell a style built from the NatTable colours,
 * the text rotation and the date format. Subclasses choose the workbook format and how an SWT
 * colour becomes a POI colour.
 */
package com.pelladex.videosupport.nattable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.nebula.widgets.nattable.config.CellConfigAttributes;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.export.ExportConfigAttributes;
import org.eclipse.nebula.widgets.nattable.export.ILayerExporter;
import org.eclipse.nebula.widgets.nattable.export.IOutputStreamProvider;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.painter.cell.CellPainterWrapper;
import org.eclipse.nebula.widgets.nattable.painter.cell.ICellPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.VerticalTextPainter;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.CellStyleProxy;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Shell;

/**
 * Esportatore NatTable su Apache POI: un foglio per layer esportato, una riga per riga esportata.
 * Le sottoclassi scelgono il formato del workbook e la resa dei colori.
 */
public abstract class PoiExcelExporter implements ILayerExporter {

	/**
	 * getOutputStream and getResult are passed straight to this provider, so the exporter itself
	 * never opens or chooses the target.
	 */
	private final IOutputStreamProvider outputStreamProvider;
	/**
	 * Created anew by each exportBegin. It is protected so that subclasses can reach the workbook
	 * when they turn SWT colours into POI colours.
	 */
	protected Workbook xlWorkbook;
	/**
	 * The sheet of the layer being exported, set by exportLayerBegin; exportRowBegin needs it to
	 * be set first.
	 */
	private Sheet xlSheet;
	/**
	 * The row being filled, set by exportRowBegin; exportCell appends cells to it, so it needs a
	 * row to have been started.
	 */
	private Row xlRow;
	/**
	 * Counts the sheets created since exportBegin and names any layer that has no name.
	 */
	private int sheetNumber;
	/**
	 * Styles already created in the current workbook, keyed by foreground, background, rotation
	 * and date format. The map is rebuilt for each workbook because a POI style belongs to the
	 * workbook that created it.
	 */
	private Map<String, CellStyle> xlCellStyles;
	/**
	 * Off by default: when it is on, every exported cell needs a lookup of its painter.
	 */
	private boolean applyVerticalTextConfiguration = false;
	private boolean applyBackgroundColor = true;

	public PoiExcelExporter(IOutputStreamProvider outputStreamProvider) {
		this.outputStreamProvider = outputStreamProvider;
	}

	protected abstract Workbook createWorkbook();

	protected abstract void setFillForegroundColor(CellStyle xlCellStyle, Color swtColor);

	protected abstract void setFontColor(Font xlFont, Color swtColor);

	/**
	 * When true, a cell whose painter, once any wrappers are removed, is a VerticalTextPainter
	 * gets a style rotated by 90 degrees.
	 */
	public void setApplyVerticalTextConfiguration(boolean inspectVertical) {
		this.applyVerticalTextConfiguration = inspectVertical;
	}

	/**
	 * When false, the background colour is never read, so no cell gets a fill.
	 */
	public void setApplyBackgroundColor(boolean applyBackgroundColor) {
		this.applyBackgroundColor = applyBackgroundColor;
	}

	@Override
	public OutputStream getOutputStream(Shell shell) {
		return outputStreamProvider.getOutputStream(shell);
	}

	@Override
	public Object getResult() {
		return outputStreamProvider.getResult();
	}

	@Override
	public void exportBegin(OutputStream outputStream) throws IOException {
		// Starting from a fresh workbook, style cache and sheet count lets the same exporter run
		// several exports one after another.
		xlWorkbook = createWorkbook();
		xlCellStyles = new HashMap<>();
		sheetNumber = 0;
	}

	@Override
	public void exportEnd(OutputStream outputStream) throws IOException {
		// The workbook is written and then closed; the stream it was written to is left open here.
		xlWorkbook.write(outputStream);
		xlWorkbook.close();
	}

	@Override
	public void exportLayerBegin(OutputStream outputStream, String layerName) throws IOException {
		sheetNumber++;
		// A null or empty layer name falls back to the count: the second layer, if it has no name,
		// becomes "Foglio 2".
		xlSheet = xlWorkbook.createSheet(layerName != null && !layerName.isEmpty() ? layerName : "Foglio " + sheetNumber);
	}

	@Override
	public void exportLayerEnd(OutputStream outputStream, String layerName) throws IOException {
		// nothing to close per sheet
	}

	@Override
	public void exportRowBegin(OutputStream outputStream, int rowPosition) throws IOException {
		// The row goes at the next free index rather than at rowPosition, so rows stay contiguous.
		// After three rows, the next one gets index 3.
		xlRow = xlSheet.createRow(xlSheet.getPhysicalNumberOfRows());
	}

	@Override
	public void exportRowEnd(OutputStream outputStream, int rowPosition) throws IOException {
		// nothing to close per row
	}

	@Override
	public void exportCell(OutputStream outputStream, Object exportDisplayValue, ILayerCell cell, IConfigRegistry configRegistry) throws IOException {
		// A cell spanning several positions is written once, at its origin.
		if (cell.getColumnPosition() != cell.getOriginColumnPosition() || cell.getRowPosition() != cell.getOriginRowPosition()) {
			// Only the origin position is written, so later positions covered by the span produce
			// no cell.
			return;
		}
		// Cells go at the next free index, so a skipped spanned position leaves no gap. If a cell
		// spans positions 0 and 1, the cell at position 2 lands in column index 1.
		Cell xlCell = xlRow.createCell(xlRow.getPhysicalNumberOfCells());
		// Numbers and dates are written typed from the cell's data, even when the display value is
		// their formatted text.
		Object data = cell.getDataValue();
		// For example, a BigDecimal 1000.5 shown as "1.000,50" is written as the number 1000.5,
		// and a value of any other type falls back to its display value.
		Object value = data instanceof Number || data instanceof Date || data instanceof Calendar ? data : exportDisplayValue;
		String dateFormat = null;
		if (value instanceof Number) {
			// Every Number is stored as a double, since POI holds numeric cells as double.
			xlCell.setCellValue(((Number) value).doubleValue());
		} else if (value instanceof Date) {
			xlCell.setCellValue((Date) value);
			// The date format comes from the export configuration for this cell's display mode and
			// labels. When it is null, the style gets no data format.
			dateFormat = configRegistry.getConfigAttribute(ExportConfigAttributes.DATE_FORMAT, cell.getDisplayMode(), cell.getConfigLabels());
		} else if (value instanceof Calendar) {
			xlCell.setCellValue((Calendar) value);
			dateFormat = configRegistry.getConfigAttribute(ExportConfigAttributes.DATE_FORMAT, cell.getDisplayMode(), cell.getConfigLabels());
		} else if (value instanceof Boolean) {
			xlCell.setCellValue((Boolean) value);
		} else {
			// A null value becomes an empty text cell, and any other value becomes its toString
			// text.
			xlCell.setCellValue(value != null ? value.toString() : "");
		}
		// The proxy resolves each style attribute from the cell's display mode and config labels.
		CellStyleProxy cellStyle = new CellStyleProxy(configRegistry, cell.getDisplayMode(), cell.getConfigLabels());
		Color fg = cellStyle.getAttributeValue(CellStyleAttributes.FOREGROUND_COLOR);
		Color bg = applyBackgroundColor ? cellStyle.getAttributeValue(CellStyleAttributes.BACKGROUND_COLOR) : null;
		// The painter is looked up only when vertical text is enabled, so the default setting
		// skips the lookup.
		boolean vertical = applyVerticalTextConfiguration && isVertical(configRegistry.getConfigAttribute(CellConfigAttributes.CELL_PAINTER, cell.getDisplayMode(), cell.getConfigLabels()));
		xlCell.setCellStyle(getCellStyle(fg, bg, vertical, dateFormat));
	}

	/**
	 * Unwraps nested CellPainterWrapper layers until it reaches the inner painter. A null painter
	 * is not a wrapper and not vertical, so it returns false.
	 */
	private boolean isVertical(ICellPainter painter) {
		while (painter instanceof CellPainterWrapper) {
			painter = ((CellPainterWrapper) painter).getWrappedPainter();
		}
		return painter instanceof VerticalTextPainter;
	}

	// Styles are shared between equal cells, since a workbook holds a limited number of them.
	private CellStyle getCellStyle(Color fg, Color bg, boolean vertical, String dateFormat) {
		// Cells with the same foreground, background, rotation and date format get the same key
		// and share one style. For example, every cell with no colours, no rotation and no date
		// format shares a single style.
		String key = fg + "|" + bg + "|" + vertical + "|" + dateFormat;
		CellStyle xlCellStyle = xlCellStyles.get(key);
		if (xlCellStyle == null) {
			xlCellStyle = xlWorkbook.createCellStyle();
			// A font is created only when there is a foreground colour; otherwise the style keeps
			// the workbook's default font.
			if (fg != null) {
				Font xlFont = xlWorkbook.createFont();
				setFontColor(xlFont, fg);
				xlCellStyle.setFont(xlFont);
			}
			if (bg != null) {
				// The fill colour only shows when a solid fill pattern is set together with it.
				xlCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				setFillForegroundColor(xlCellStyle, bg);
			}
			if (vertical) {
				xlCellStyle.setRotation((short) 90);
			}
			if (dateFormat != null) {
				// getFormat returns the index of the format text and adds the format to the
				// workbook the first time it is seen.
				xlCellStyle.setDataFormat(xlWorkbook.createDataFormat().getFormat(dateFormat));
			}
			xlCellStyles.put(key, xlCellStyle);
		}
		return xlCellStyle;
	}

}
