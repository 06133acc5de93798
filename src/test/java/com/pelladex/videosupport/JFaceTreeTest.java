/*
 * Tests a tree viewer built by ATableBuilder over a small Node hierarchy. Each test calls build,
 * which wires three things: a content provider that reads each node's visible list, a pattern
 * provider that rebuilds visible from children through the builder's filter, and a listener whose
 * vetoed flag decides whether cells can be edited. The builder reads filterText through a
 * supplier, so a test changes the field and then refreshes to apply a new filter. A fresh shell is
 * opened before each test and disposed after it.
 */
package com.pelladex.videosupport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelladex.videosupport.jfacesupport.IFilterTreePatternProvider;
import com.pelladex.videosupport.jfacesupport.IModelModifyListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(OsgiExtension.class)
class JFaceTreeTest {

	/**
	 * Row model for the tree. The UITableColumn annotations on its getters define the two columns,
	 * and setName is what a committed edit of the Nome cell writes to.
	 */
	public static class Node {
		private String name;
		private final int size;
		final List<Node> children = new ArrayList<>();
		/**
		 * Starts as the same list object as children, so every child shows until filterLeafs
		 * assigns a new, filtered list; children itself is never changed by filtering.
		 */
		List<Node> visible = children;

		Node(String name, int size, Node... children) {
			this.name = name;
			this.size = size;
			this.children.addAll(List.of(children));
		}

		@UITableColumn(label = "Nome", filterable = true, editable = true, columnOrder = 1, columnSize = 100)
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@UITableColumn(label = "Dimensione", columnOrder = 2, columnSize = 80)
		public int getSize() {
			return size;
		}
	}

	private Shell shell;
	private TreeViewer viewer;
	/**
	 * Read by the builder's supplier on each refresh, so assigning it has no effect until
	 * viewer.refresh runs.
	 */
	private String filterText = "";
	/**
	 * Read by isEditable each time an edit starts, so setting it mid-test blocks the next edit.
	 */
	private boolean vetoed;
	/**
	 * Two roots with sizes 1 and 2; uno holds alfa (5) and beta (6), due holds gamma (7).
	 */
	private final List<Node> roots = List.of(new Node("uno", 1, new Node("alfa", 5), new Node("beta", 6)),
			new Node("due", 2, new Node("gamma", 7)));

	@BeforeEach
	void openShell() {
		shell = new Shell(OsgiExtension.display());
		shell.setLayout(new FillLayout());
		shell.setSize(600, 400);
	}

	@AfterEach
	void closeShell() {
		shell.dispose();
	}

	/**
	 * The builder is initialised before setInput, and expandAll then creates the nested TreeItems
	 * that names() walks. The layout test calls this again after reopening the shell, which gives
	 * it a fresh viewer.
	 */
	private void build() throws Exception {
		viewer = new TreeViewer(shell, SWT.FULL_SELECTION);
		viewer.getTree().setHeaderVisible(true);
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return ((List<?>) input).toArray();
			}

			@Override
			public Object[] getChildren(Object parent) {
				return ((Node) parent).visible.toArray();
			}

			@Override
			public Object getParent(Object element) {
				return null;
			}

			@Override
			public boolean hasChildren(Object element) {
				return !((Node) element).visible.isEmpty();
			}
		});
		IFilterTreePatternProvider patterns = new IFilterTreePatternProvider() {
			@Override
			public boolean hasLeafs(Object input) {
				// Checks children, not visible, so a node whose leaves were all filtered out still
				// counts as having leaves and is filtered again on the next refresh.
				return !((Node) input).children.isEmpty();
			}

			@Override
			public void filterLeafs(Object input, com.pelladex.videosupport.jfacesupport.IFilter filter) {
				Node node = (Node) input;
				// With filter "BET", uno.visible becomes [beta] and due.visible becomes an empty
				// list, which makes hasChildren false for due.
				node.visible = node.children.stream().filter(filter::filter).collect(Collectors.toList());
			}
		};
		IModelModifyListener listener = new IModelModifyListener() {
			@Override
			public void modelUpdate(Object model) {
			}

			@Override
			public boolean isEditable(Object model, Method getter) {
				// Editing is allowed only while vetoed is false.
				return !vetoed;
			}
		};
		ATableBuilder.get(viewer, () -> filterText, patterns, listener, Node.class, null).init();
		viewer.setInput(roots);
		// Without expanding, child TreeItems would not be created and names() would print only the
		// roots.
		viewer.expandAll();
		shell.open();
	}

	private Tree tree() {
		return viewer.getTree();
	}

	/**
	 * Renders items recursively as text, with each item's children in parentheses, e.g. "uno(alfa
	 * beta) due(gamma)"; an item without child items gets no parentheses, which is how a
	 * filtered-out group shows up.
	 */
	private String names(TreeItem[] items) {
		StringBuilder sb = new StringBuilder();
		for (TreeItem item : items) {
			sb.append(item.getText(0)).append(item.getItemCount() > 0 ? "(" + names(item.getItems()) + ")" : "").append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	void buildsTheTreeAndFiltersItsLeaves() throws Exception {
		build();
		// The filterable, editable name column gets " ✎" appended to its label, while the
		// read-only size column keeps its plain label.
		assertEquals("Nome ✎", tree().getColumn(0).getText());
		assertEquals("Dimensione", tree().getColumn(1).getText());
		// After init the builder has replaced the shell's FillLayout with a TreeColumnLayout.
		assertInstanceOf(TreeColumnLayout.class, shell.getLayout());
		assertEquals("uno(alfa beta) due(gamma)", names(tree().getItems()));
		// Row uno, child 1 is beta, and its column 1 shows its size, 6.
		assertEquals("6", tree().getItem(0).getItem(1).getText(1));
		// Upper case "BET" still keeps beta, so the match this asserts ignores case.
		filterText = "BET";
		viewer.refresh();
		viewer.expandAll();
		// due keeps no visible child, so it prints bare, while uno keeps only beta.
		assertEquals("uno(beta) due", names(tree().getItems()));
	}

	@Test
	void headerClicksSortAndReverse() throws Exception {
		build();
		// The first click on Dimensione sorts descending by size, for the roots (2 before 1) and
		// within uno (6 before 5).
		tree().getColumn(1).notifyListeners(SWT.Selection, new Event());
		assertEquals("due(gamma) uno(beta alfa)", names(tree().getItems()));
		// A second click on the same column reverses the order to ascending, and the tree reports
		// SWT.UP.
		tree().getColumn(1).notifyListeners(SWT.Selection, new Event());
		assertEquals("uno(alfa beta) due(gamma)", names(tree().getItems()));
		assertEquals(SWT.UP, tree().getSortDirection());
	}

	/**
	 * Opens the cell editor on column 0 and returns the Text control it shows inside the tree, or
	 * null when no editor was opened.
	 */
	private Text edit(Object element) {
		viewer.editElement(element, 0);
		for (Control c : tree().getChildren()) {
			if (c instanceof Text && c.getVisible()) {
				return (Text) c;
			}
		}
		return null;
	}

	@Test
	void editsCellsUnlessTheListenerVetoes() throws Exception {
		build();
		Node alfa = roots.get(0).children.get(0);
		edit(alfa).setText("alfa 2");
		// Commits the editor's text, which reaches Node.setName.
		viewer.applyEditorValue();
		assertEquals("alfa 2", alfa.getName());
		vetoed = true;
		// With the veto on, editElement opens nothing, so no visible Text is found.
		assertEquals(null, edit(alfa));
	}

	@Test
	void autoSizeNeedsTheTreeAlone() {
		// A second child in the shell makes build throw, as the test expects, because the tree is
		// no longer the shell's only child.
		new Label(shell, SWT.NONE);
		assertThrows(RuntimeException.class, this::build);
	}

	@Test
	void renamedTitleAndStoredLayoutComeBack() throws Exception {
		build();
		// Double-selecting the column header opens a title editor in a child shell whose first
		// child is the Text.
		tree().getColumn(1).notifyListeners(SWT.DefaultSelection, new Event());
		Text title = (Text) shell.getShells()[0].getChildren()[0];
		title.setText("Peso");
		Event enter = new Event();
		enter.keyCode = SWT.CR;
		// An Enter key press commits the typed title to the column.
		title.notifyListeners(SWT.KeyDown, enter);
		tree().setColumnOrder(new int[] { 1, 0 });
		tree().getColumn(1).setWidth(140);
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("test.layout.tree");
		// Stores the title, column order and width into prefs; the reopened shell gets a new
		// viewer with default columns, and restoreLayout must bring those three values back.
		new APart().storeLayout(viewer, prefs);
		closeShell();
		openShell();
		build();
		new APart().restoreLayout(viewer, prefs);
		assertEquals("Peso", tree().getColumn(1).getText());
		assertArrayEquals(new int[] { 1, 0 }, tree().getColumnOrder());
		assertTrue(tree().getColumn(1).getWidth() == 140);
		// Removes the preference node keyed on the Node class name, so nothing stored under it
		// carries into later runs.
		InstanceScope.INSTANCE.getNode("com.pelladex.videosupport.jfacetree" + Node.class.getName()).removeNode();
	}
}
