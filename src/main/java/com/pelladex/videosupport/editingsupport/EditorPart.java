/*
 * Provides an abstract base for editor parts laid out as a toolbar, a bordered header and a
 * scrolling body, with subclasses supplying the workbench services, the dirty flag and the field
 * contents. buildHead creates the resource manager and the save button, so it must run before any
 * edit reaches the listener that hookEvents attaches. Once that listener is attached, an edit in a
 * registered element marks the part dirty and enables saving. The save button then asks the part
 * service to save, which reaches saveData, and hides the part on success.
 */
package com.pelladex.videosupport.editingsupport;

import com.pelladex.videosupport.Activator;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public abstract class EditorPart extends EditablePart {

	public final static String TRANSIENT_DATA_MODEL = "model";// dato che permette di estrarre l'entità dall'area transiente
	/**
	 * Shared by every element that hookEvents reaches; it uses save, so it can run only after
	 * buildBar has created the button.
	 */
	private Listener dirtyListener;
	private ToolItem save;
	/**
	 * Maps each tab title to its tab page, in insertion order, so the first tab is the fallback in
	 * getParentComposite.
	 */
	private Map<String, Composite> bodyFolders = new LinkedHashMap<>();
	private Composite body;
	protected Control dftControl;
	protected ResourceManager resManager;
	
	public EditorPart() {
		super();
		dirtyListener = l-> {
			getDirtyFlag().setDirty(true);
			save.setEnabled(true);
		};
	}

	protected abstract MApplication getApp();
	
	protected abstract EPartService getPartService();

	protected abstract MPart getPart();

	protected abstract EModelService getModelService();

	protected abstract MDirtyable getDirtyFlag();

	protected void buildHead(Composite parent, boolean update) {
		// Created first because buildBar loads its icons through it; tied to parent, so the images
		// are released when parent is disposed.
		resManager = new LocalResourceManager(JFaceResources.getResources(), parent);
		buildBar(parent);
		Composite header = new Composite(parent, SWT.BORDER);
		header.setLayout(new GridLayout(4, false));
		header.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		fillHeader(header);
		// In update mode every element registered so far, including those fillHeader just added,
		// is disabled, leaving the header read-only.
		if (update) {
			uiElemets.forEach(e->e.setEnabled(false));
		}
	}

	private void buildBar(Composite parent) {
		ToolBar top = new ToolBar(parent, SWT.FLAT | SWT.HORIZONTAL | SWT.WRAP | SWT.SHADOW_OUT);
		top.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		Bundle bundle = FrameworkUtil.getBundle(Activator.class);
		// salvataggio
		save = new ToolItem(top, SWT.PUSH);
		save.setImage(resManager.create(ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path("icons/save.png"), null))));
		save.setToolTipText("Salva le modifiche");
		// Stays disabled until the dirty listener reports an edit.
		save.setEnabled(false);
		save.addListener(SWT.Selection, l -> {
			// savePart is asked not to prompt, and the part is force-hidden only when the save
			// reports success, so a failed or cancelled save leaves the editor open.
			if (getPartService().savePart(getPart(), false)) {
				getPartService().hidePart(getPart(), true);
			}
		});
		// uscita senza salvare
		ToolItem exit = new ToolItem(top, SWT.PUSH);
		exit.setImage(resManager.create(ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path("icons/exit.png"), null))));
		exit.setToolTipText("Esci senza salvare");
		exit.addListener(SWT.Selection, l -> {
			// A clean part closes without asking; a dirty one closes only if the user confirms.
			if (getDirtyFlag().isDirty() && !MessageDialog.openConfirm(parent.getShell(), "Conferma uscita",
					"Sono state effettuate delle modifiche, uscire senza salvare?")) {
				return;
			}
			// The flag is cleared first, so the part is hidden as clean and the edits are
			// discarded.
			getDirtyFlag().setDirty(false);
			getPartService().hidePart(getPart(), true);
		});
	}

	protected abstract void loadData();

	protected void hookEvents() {
		// Only elements registered when this runs get the listener; any added later do not mark
		// the part dirty.
		uiElemets.forEach(e->e.hookModifyListener(dirtyListener));
	}

	/**
	 * The part's @Persist method: EPartService.savePart reaches it through the save handler.
	 */
	@Persist
	protected abstract SaveAction saveData(MPart part);

	protected abstract void fillHeader(Composite header);

	protected void buildBody(Composite parent, boolean update, int columnsNo, String... tabFolders) {
		// scrolled composite
		ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // contenitore del body principale
		body = new Composite(scrolledComposite, SWT.NONE);
        scrolledComposite.setContent(body);
        body.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Width follows the client area and height is left free (SWT.DEFAULT), so content
				// wraps horizontally and only vertical scrolling appears when needed.
				scrolledComposite.setMinSize(EditorPart.this.body.computeSize(scrolledComposite.getClientArea().width, SWT.DEFAULT));
			}
		});
		// body principale
        body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// With tab titles, the body holds one TabFolder and each tab page gets the 4*columnsNo
		// grid; otherwise the body itself gets it, e.g. columnsNo 2 gives 8 grid columns.
		if (tabFolders != null && tabFolders.length != 0) {
			body.setLayout(new GridLayout(1, false));
			TabFolder container = new TabFolder(body, SWT.BORDER);
			container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			container.setLayout(new GridLayout(1, false));
			// tab folders
			for (String tabFolder : tabFolders) {
				TabItem item = new TabItem(container, SWT.NONE);
				item.setText(tabFolder);
				Composite part = new Composite(container, SWT.NONE);
				GridLayout layout = new GridLayout(4 * columnsNo, false);
				part.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
				part.setLayout(layout);
				item.setControl(part);
				// A repeated title adds a second tab, but the map keeps only the later page.
				bodyFolders.put(tabFolder, part);
			}
		}else {
			body.setLayout(new GridLayout(4 * columnsNo, false));
		}
		// fillBody always receives body, even with tabs; subclasses reach a tab page through
		// getParentComposite.
		fillBody(body);
		// Sets the scroll size now instead of waiting for the first resize event.
		scrolledComposite.setMinSize(body.computeSize(scrolledComposite.getClientArea().width, SWT.DEFAULT));
	}

	/**
	 * Redirects body to a tab page. Any other composite, or body without tabs, is returned
	 * unchanged. An unknown, null or empty name falls back to the first tab, so with tabs A and B
	 * the name C yields page A.
	 */
	protected Composite getParentComposite(Composite base, String name) {
		if (!base.equals(body)) {
			return base;
		}
		if (bodyFolders.isEmpty()) {
			return base;
		}
		if (name == null || name.isEmpty() || !bodyFolders.containsKey(name)) {
			return bodyFolders.entrySet().iterator().next().getValue();
		}
		return bodyFolders.get(name);
	}

	protected abstract void fillBody(Composite parent);
}
