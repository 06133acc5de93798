/*
 * Exercises EditorPart, E4EditorLifeCycle and the save and close handlers on a hand-built E4
 * application model that renders nothing. startApplication builds the application, a window bound
 * to the test shell and a perspective stack with two perspectives, only one marked with the stored
 * property. It wires the Equinox EventAdmin, an event broker, the model service and the part
 * service into the contexts, deletes any persisted file for the stored perspective and runs the
 * lifecycle start. editor() adds a part to the stored perspective and builds an Editor into the
 * shell; tests then press its toolbar items or call the window's close handler, queuing dialog
 * answers first through OsgiExtension.answer.
 */
package com.pelladex.videosupport.editingsupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelladex.videosupport.OsgiExtension;
import com.pelladex.videosupport.PerspectiveHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.equinox.internal.event.EventComponent;
import org.eclipse.e4.ui.internal.workbench.ModelServiceImpl;
import org.eclipse.e4.ui.internal.workbench.PartServiceImpl;
import org.eclipse.e4.ui.internal.workbench.WorkbenchLogger;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MApplicationElement;
import org.eclipse.e4.ui.model.application.MApplicationFactory;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MAdvancedFactory;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.internal.events.EventBroker;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ISaveHandler;
import org.eclipse.e4.ui.workbench.modeling.IWindowCloseHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventAdmin;

@ExtendWith(OsgiExtension.class)
class E4Test {

	/**
	 * Stand-in for the E4 renderer, the host program's part: it renders nothing.
	 */
	static class NoRenderer implements IPresentationEngine {
		/**
		 * Returns null for every widget request and ignores removal and focus, so parts can be
		 * hidden or closed in the model without any widgets.
		 */
		@Override
		public Object createGui(MUIElement element, Object parentWidget, IEclipseContext parentContext) {
			return null;
		}

		@Override
		public Object createGui(MUIElement element) {
			return null;
		}

		@Override
		public void removeGui(MUIElement element) {
		}

		@Override
		public void focusGui(MUIElement element) {
		}

		@Override
		public Object run(MApplicationElement uiRoot, IEclipseContext appContext) {
			return null;
		}

		@Override
		public void stop() {
		}
	}

	/**
	 * EditorPart backed by the test's application, services and part. It records each part passed
	 * to saveData; answer is the result returned, and null makes the save throw.
	 */
	class Editor extends EditorPart {
		final MPart part;
		SaveAction answer = SaveAction.YES;
		final List<MPart> saved = new ArrayList<>();
		EditableTextElement<String> code;
		EditableTextElement<String> note;

		Editor(MPart part) {
			this.part = part;
		}

		@Override
		protected MApplication getApp() {
			return app;
		}

		@Override
		protected EPartService getPartService() {
			return partService;
		}

		@Override
		protected MPart getPart() {
			return part;
		}

		@Override
		protected EModelService getModelService() {
			return modelService;
		}

		@Override
		protected MDirtyable getDirtyFlag() {
			// The part itself is the dirty flag, so editor.part.isDirty() shows whether edits are
			// pending.
			return part;
		}

		@Override
		protected void loadData() {
			// editor() calls this before hookEvents.
			code.getValue().setText("A1");
		}

		@Override
		protected SaveAction saveData(MPart part) {
			saved.add(part);
			if (answer == null) {
				// A null answer stands for a save that fails with an exception rather than
				// returning a choice.
				throw new IllegalStateException("salvataggio fallito");
			}
			return answer;
		}

		@Override
		protected void fillHeader(Composite header) {
			code = buildTextField(header, "Codice", 10);
		}

		@Override
		protected void fillBody(Composite parent) {
			// getParentComposite picks the body composite by name, so the note field lands in the
			// "Note" tab and the checkbox in "Dati".
			note = buildTextField(getParentComposite(parent, "Note"), "Nota", 20);
			buildCheckboxField(getParentComposite(parent, "Dati"), "Attivo");
		}
	}

	private Shell shell;
	private MApplication app;
	private MWindow window;
	private EModelService modelService;
	private EPartService partService;
	private MPerspective stored;
	private MPerspective plain;

	/**
	 * Runs the lifecycle's handler directly with an event named "avvio", instead of waiting for
	 * the framework to send it. The main window id matches the element id given to the window in
	 * startApplication.
	 */
	class LifeCycle extends E4EditorLifeCycle {
		void start() {
			new CustomEventHandler(app, modelService, true).handleEvent(new org.osgi.service.event.Event("avvio", Map.of()));
		}

		@Override
		protected String getMainWindowId() {
			return "main";
		}
	}

	/**
	 * Each part gets a child of the window context holding the part itself as MPart, so services
	 * resolved for it see the window's context.
	 */
	private MPart part(MPartStack stack, String label) {
		MPart part = MBasicFactory.INSTANCE.createPart();
		part.setLabel(label);
		stack.getChildren().add(part);
		IEclipseContext context = window.getContext().createChild();
		context.set(MPart.class, part);
		part.setContext(context);
		return part;
	}

	/**
	 * Only a non-null storedValue sets the "stored" property, which is what makes a perspective
	 * eligible for saving to a file. Each perspective gets one empty part stack, which editor()
	 * fills.
	 */
	private MPerspective perspective(MPerspectiveStack stack, String id, String storedValue) {
		MPerspective p = MAdvancedFactory.INSTANCE.createPerspective();
		p.setElementId(id);
		p.setLabel(id);
		if (storedValue != null) {
			p.getProperties().put("stored", storedValue);
		}
		stack.getChildren().add(p);
		p.getChildren().add(MBasicFactory.INSTANCE.createPartStack());
		return p;
	}

	@BeforeEach
	void startApplication() throws Exception {
		shell = new Shell(OsgiExtension.display());
		shell.setLayout(new GridLayout());
		shell.setSize(600, 400);
		// The shell is open before the model is built, and it later becomes the window's widget.
		shell.open();
		OsgiExtension.answered.clear();
		IEclipseContext appContext = EclipseContextFactory.create("applicazione");
		app = MApplicationFactory.INSTANCE.createApplication();
		app.setContext(appContext);
		appContext.set(MApplication.class, app);
		appContext.set(Logger.class, new WorkbenchLogger("test"));
		// the real Equinox EventAdmin, activated as Declarative Services would
		EventComponent eventAdmin = new EventComponent();
		// activate is not public, so it is called by reflection with the running framework's
		// bundle context, as Declarative Services would.
		Method activate = EventComponent.class.getDeclaredMethod("activate", BundleContext.class);
		activate.setAccessible(true);
		activate.invoke(eventAdmin, OsgiExtension.start().getBundleContext());
		appContext.set(EventAdmin.class, eventAdmin);
		// the broker's own bundle is not started here, so it registers its handlers through the framework's context
		EventBroker broker = ContextInjectionFactory.make(EventBroker.class, appContext);
		Field context = EventBroker.class.getDeclaredField("bundleContext");
		context.setAccessible(true);
		context.set(broker, OsgiExtension.start().getBundleContext());
		appContext.set(IEventBroker.class, broker);
		appContext.set(IPresentationEngine.class, new NoRenderer());
		// An empty registry created for this test, so services that ask for extensions get one.
		appContext.set(IExtensionRegistry.class, RegistryFactory.createRegistry(null, this, null));
		modelService = new ModelServiceImpl(appContext);
		appContext.set(EModelService.class, modelService);
		window = MBasicFactory.INSTANCE.createWindow();
		window.setElementId("main");
		app.getChildren().add(window);
		window.setWidget(shell);
		IEclipseContext windowContext = appContext.createChild("finestra");
		windowContext.set(MWindow.class, window);
		window.setContext(windowContext);
		MPerspectiveStack stack = MAdvancedFactory.INSTANCE.createPerspectiveStack();
		window.getChildren().add(stack);
		stored = perspective(stack, "persp.stored", "true");
		plain = perspective(stack, "persp.plain", null);
		// Selects the stored perspective, whose part stack editor() uses for its parts.
		stack.setSelectedElement(stored);
		partService = ContextInjectionFactory.make(PartServiceImpl.class, windowContext);
		windowContext.set(EPartService.class, partService);
		// a first start: nothing stored yet
		new File(PerspectiveHelper.getFileNameForPersistence("persp.stored")).delete();
		// Runs after every service is in place; the tests later read ISaveHandler and
		// IWindowCloseHandler from the window context.
		new LifeCycle().start();
	}

	@AfterEach
	void closeShell() {
		shell.dispose();
	}

	/**
	 * update is passed to both builders: true locks the header fields. The body gets two tabs,
	 * "Dati" at index 0 and "Note" at index 1. loadData runs before hookEvents.
	 */
	private Editor editor(boolean update) {
		MPart part = part((MPartStack) stored.getChildren().get(0), "Articolo");
		Editor editor = new Editor(part);
		part.setObject(editor);
		editor.buildHead(shell, update);
		editor.buildBody(shell, update, 1, "Dati", "Note");
		editor.loadData();
		editor.hookEvents();
		return editor;
	}

	private ToolItem tool(int index) {
		return OsgiExtension.find(shell, org.eclipse.swt.widgets.ToolBar.class).getItem(index);
	}

	@Test
	void anEditorSavesThroughThePartServiceAndThePersistMethod() {
		Editor editor = editor(false);
		// Right after it is built, the editor is clean and its save item is disabled; typing in
		// the note makes the part dirty and enables the item.
		assertFalse(tool(0).isEnabled());
		editor.note.getValue().setText("nuova nota");
		assertTrue(editor.part.isDirty());
		assertTrue(tool(0).isEnabled());
		// Saving passes the part to saveData once, then hides the part.
		tool(0).notifyListeners(SWT.Selection, new Event());
		assertEquals(List.of(editor.part), editor.saved);
		assertFalse(editor.part.isToBeRendered());
	}

	@Test
	void theEditorLayoutLocksTheHeaderOnUpdateAndSplitsTheBodyInTabs() {
		Editor editor = editor(true);
		assertFalse(editor.code.getValue().getEditable());
		assertTrue(editor.note.getValue().getEditable());
		TabFolder tabs = OsgiExtension.find(shell, TabFolder.class);
		Composite body = tabs.getParent();
		// The note's parent is the "Note" tab; an unknown name falls back to the first tab, and a
		// composite without tabs returns itself.
		assertEquals(tabs.getItem(1).getControl(), editor.note.getValue().getParent());
		assertEquals(tabs.getItem(0).getControl(), editor.getParentComposite(body, "sconosciuto"));
		assertSame(shell, editor.getParentComposite(shell, "Note"));
	}

	@Test
	void aCancelledOrFailedSaveKeepsThePartOpenAndDirty() {
		Editor editor = editor(false);
		// CANCEL and a throwing save (null) must both leave the part dirty and shown.
		for (SaveAction answer : new SaveAction[] { SaveAction.CANCEL, null }) {
			editor.answer = answer;
			editor.note.getValue().setText("nota " + answer);
			tool(0).notifyListeners(SWT.Selection, new Event());
			assertTrue(editor.part.isDirty());
			assertTrue(editor.part.isToBeRendered());
		}
		editor.answer = SaveAction.NO;
		// Saving through the window's save handler with answer NO still reports true.
		assertTrue(window.getContext().get(ISaveHandler.class).save(editor.part, false));
	}

	@Test
	void exitAsksWhenTheEditorIsDirty() {
		Editor editor = editor(false);
		editor.note.getValue().setText("modifica");
		OsgiExtension.answer("Cancel");
		// Tool item 1 is exit: with pending edits it asks "Conferma uscita", and Cancel keeps the
		// part.
		tool(1).notifyListeners(SWT.Selection, new Event());
		assertTrue(editor.part.isToBeRendered());
		OsgiExtension.answer("OK");
		tool(1).notifyListeners(SWT.Selection, new Event());
		assertEquals(List.of("Conferma uscita", "Conferma uscita"), OsgiExtension.answered);
		assertFalse(editor.part.isDirty());
		assertFalse(editor.part.isToBeRendered());
		// Confirming exit closes the part and clears dirty without calling saveData.
		assertTrue(editor.saved.isEmpty());
	}

	@Test
	void closingAsksStoresPerspectivesAndSavesDirtyParts() {
		IWindowCloseHandler close = window.getContext().get(IWindowCloseHandler.class);
		File storedFile = new File(PerspectiveHelper.getFileNameForPersistence("persp.stored"));
		File plainFile = new File(PerspectiveHelper.getFileNameForPersistence("persp.plain"));
		Editor first = editor(false);
		Editor second = editor(false);
		first.part.setDirty(true);
		second.part.setDirty(true);
		// No keeps the window
		OsgiExtension.answer("Cancel");
		// Refusing the first confirmation keeps the window and stores no perspective file.
		assertFalse(close.close(window));
		assertFalse(storedFile.exists());
		// Si, then the first part is skipped and Annulla stops
		OsgiExtension.answer("OK");
		OsgiExtension.answer("No");
		OsgiExtension.answer("Annulla");
		// After confirming, each dirty part gets its own "Salvare?" prompt; No skips the first
		// part and Annulla on the second stops the close. The stored perspective is written to its
		// file anyway, but the plain one, which has no stored property, is not.
		assertFalse(close.close(window));
		assertTrue(storedFile.exists());
		assertFalse(plainFile.exists());
		assertTrue(first.saved.isEmpty() && second.saved.isEmpty());
		// Si with a failing save keeps the window
		first.answer = null;
		// Only the first part is left dirty, so a single prompt is answered and the throwing save
		// makes close return false.
		second.part.setDirty(false);
		OsgiExtension.answer("OK");
		OsgiExtension.answer("Si");
		assertFalse(close.close(window));
		first.answer = SaveAction.YES;
		first.saved.clear();
		second.part.setDirty(true);
		// Si saves the first part, No skips the second
		OsgiExtension.answer("OK");
		OsgiExtension.answer("Si");
		OsgiExtension.answer("No");
		assertTrue(close.close(window));
		assertEquals(List.of(first.part), first.saved);
		assertTrue(second.saved.isEmpty());
		assertEquals("Conferma uscita", OsgiExtension.answered.get(0));
		// Index 1 is the second "Conferma uscita" and index 2 the first "Salvare?", since the
		// Cancel at the start of this round recorded index 0.
		assertEquals("Salvare?", OsgiExtension.answered.get(2));
	}

	@Test
	void theNextStartRestoresTheStoredPerspectives() {
		OsgiExtension.answer("OK");
		// A successful close writes the stored perspective to its file.
		assertTrue(window.getContext().get(IWindowCloseHandler.class).close(window));
		stored.setLabel("cambiata");
		MPerspectiveStack stack = (MPerspectiveStack) window.getChildren().get(0);
		// This perspective carries the stored property but has no file, so the restart must keep
		// it as it is.
		MPerspective missing = perspective(stack, "persp.missing", "true");
		new File(PerspectiveHelper.getFileNameForPersistence("persp.missing")).delete();
		new LifeCycle().start();
		MPerspective restored = (MPerspective) modelService.find("persp.stored", window);
		// The restart replaces the stored perspective with a new object read from its file, so the
		// label set after saving is lost and the saved one returns.
		assertNotSame(stored, restored);
		assertEquals("persp.stored", restored.getLabel());
		assertSame(plain, modelService.find("persp.plain", window));
		assertSame(missing, modelService.find("persp.missing", window));
	}
}
