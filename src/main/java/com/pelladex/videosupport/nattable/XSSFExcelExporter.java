/*
 * Exports NatTable content as an .xlsx workbook, supplying the XSSF-specific workbook and color
 * handling to PoiExcelExporter. Both color setters go through getWbColor, which converts an SWT
 * color to an XSSFColor once per workbook and reuses it. createWorkbook clears that cache and must
 * run before any color is set, because getWbColor reads the current xlWorkbook.
 */
package com.pelladex.videosupport.nattable;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.nebula.widgets.nattable.export.FileOutputStreamProvider;
import org.eclipse.nebula.widgets.nattable.export.IOutputStreamProvider;
import org.eclipse.swt.graphics.Color;

public class XSSFExcelExporter extends PoiExcelExporter {
	private Map<org.eclipse.swt.graphics.Color, XSSFColor> colorWb = new HashMap<org.eclipse.swt.graphics.Color, XSSFColor>();

	public XSSFExcelExporter() {
		// Without a provider, writes to a file chosen through FileOutputStreamProvider, defaulting
		// to table_export.xlsx with an *.xlsx filter.
		super(new FileOutputStreamProvider(
        		"table_export.xlsx", new String[]{"Foglio di lavoro di excel (*.xlsx)"}, new String[]{"*.xlsx"}));
	}

	public XSSFExcelExporter(IOutputStreamProvider outputStreamProvider) {
		super(outputStreamProvider);
	}

	@Override
	protected Workbook createWorkbook() {
		// A fresh cache per workbook keeps colors built against an earlier workbook's indexed
		// colors out of this one.
		this.colorWb =  new HashMap<org.eclipse.swt.graphics.Color, XSSFColor>();
		return new XSSFWorkbook();
	}

	@Override
	protected void setFillForegroundColor(CellStyle xlCellStyle, org.eclipse.swt.graphics.Color swtColor) {
		((XSSFCellStyle)xlCellStyle).setFillForegroundColor(getWbColor(swtColor));
	}

	@Override
	protected void setFontColor(Font xlFont, org.eclipse.swt.graphics.Color swtColor) {
    	((XSSFFont)xlFont).setColor(getWbColor(swtColor));
	}

	// One XSSFColor per SWT color, cached for the current workbook
	private XSSFColor getWbColor(org.eclipse.swt.graphics.Color swtColor) {
    	if (!this.colorWb.containsKey(swtColor)) {
    		// The byte cast keeps the low eight bits of each 0-255 channel, so a red of 200 is
    		// stored as 0xC8.
    		XSSFColor color = new XSSFColor(new byte[]{(byte)swtColor.getRed(), (byte)swtColor.getGreen(), (byte)swtColor.getBlue()}, ((XSSFWorkbook)this.xlWorkbook).getStylesSource().getIndexedColors());
    		this.colorWb.put(swtColor, color);
    	}
    	return this.colorWb.get(swtColor);
	}
}
