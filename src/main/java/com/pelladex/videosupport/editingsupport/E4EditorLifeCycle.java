package com.pelladex.videosupport.editingsupport;

import com.pelladex.videosupport.PerspectiveHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.di.InjectionException;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.internal.workbench.E4XMIResourceFactory;
import org.eclipse.e4.ui.internal.workbench.PartServiceSaveHandler;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.basic.MWindowElement;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ElementMatcher;
import org.eclipse.e4.ui.workbench.modeling.ISaveHandler;
import org.eclipse.e4.ui.workbench.modeling.ISaveHandler.Save;
import org.eclipse.e4.ui.workbench.modeling.IWindowCloseHandler;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Gestisce il life cycle dell'editor. Notare la classe interna che gestisce il salvataggio con conferma, che
 * aggiorna le proprietà, che modifica tutte le parti editor eliminando (come ho potuto) le parti specifiche di
 * Equinox nella SaveHandler nativa
 * 
 * Aggiunta, per le proprietà della prospettiva, la possibilità di memorizzare autonomamente il layout della perspective
 * con l'intento di permettere al programmatore di creare delle perspective speciali il cui layout non viene salvato
 * nel DB ma immagazzinato su filesystem poiche' contenente valori di ambiente non restorabili (ad esempio in base alla
 * risoluzione dei monitor, alla presenza o meno di una webcam, eccetera)
 * la chiave stored=true attiva questo comportamento
 *
 */
public abstract class E4EditorLifeCycle {
	
	/**
	 * Installs the custom save and close handlers into the main window's context. When
	 * storePerspectives is set, it also replaces perspectives marked stored=true with the copies
	 * kept on the filesystem.
	 */
	protected class CustomEventHandler implements EventHandler {
		
		private final MApplication application;
		private final EModelService modelService;
		private final boolean storePerspectives;
		/**
		 * Assigned in handleEvent just before the close handler is installed, so
		 * CustomCloseHandler finds it set when it saves a part the user answered YES for.
		 */
		private PartServiceSaveHandler saveHandler = null;
		
		public CustomEventHandler(MApplication application, EModelService modelService, boolean storePerspectives) {
			this.application = application;
			this.modelService = modelService;
			this.storePerspectives = storePerspectives;
		}
		
		@Override
		public void handleEvent(Event event) {
			// The cast assumes getMainWindowId() names an MWindow in the application model; if
			// find returns null, the next line throws NullPointerException.
			MWindow window = (MWindow) modelService.find(getMainWindowId(), application);			
			
			/*
			 *  set a custom handler
			 */
			window.getContext().set(ISaveHandler.class, saveHandler = new CustomSaveHandler());
			window.getContext().set(IWindowCloseHandler.class, new CustomCloseHandler());
			
			/*
			 *  abilita la lettura delle perspective dal filesystem
			 */
			if(storePerspectives) {
				loadStoredPerspectives(window);
			}
		}
		
		/**
		 * Only perspectives whose "stored" property reads "true" are replaced. If the file is
		 * missing or cannot be read, the error is printed and the model's own perspective stays.
		 */
		private void loadStoredPerspectives(MWindow window) {
			
			MPerspectiveStack stack = findStack(window.getChildren());
			
			if(stack == null) { //Non c'e' da fare nulla: strano ma vero, non ci sono prospettive
				return;
			}
			
			E4XMIResourceFactory e4xmiResourceFactory = new E4XMIResourceFactory();
			
			// A copy is walked, since a restored perspective replaces its original in the stack.
			for(MPerspective p : new ArrayList<>(stack.getChildren())) {
				
				String storedValue = Optional.ofNullable(p.getProperties()).map((s) -> s.get("stored")).orElse(null);
				// Boolean.valueOf gives false for null and for any text other than "true" in any
				// case, so a missing map or key skips the perspective.
				Boolean value = Boolean.valueOf(storedValue);
				
				if(!value) {
					continue;
				}
				
				/*
				 * C'e' una versione memorizzata sul filesystem?
				 * se e' presente prova ad aprirla
				 */
				
				Resource resource = e4xmiResourceFactory.createResource(null);
				
				// The file name is derived from the element id, the same key used when storing on
				// close, so a perspective's id must not change between runs.
				try(FileInputStream inputStream = new FileInputStream(PerspectiveHelper.getFileNameForPersistence(p.getElementId()))) {
					resource.load(inputStream, null);
					
					// An empty resource leaves the model's perspective untouched.
					if(!resource.getContents().isEmpty()) {
						// Only the first root object is used, and it must be an MPerspective, as
						// written by storePerspectives.
						MPerspective loadedPerspective = (MPerspective) resource.getContents().get(0);
						// The parent is read before removal, because removePerspectiveModel
						// detaches p from it.
						MElementContainer<MUIElement> perspectiveParent = p.getParent();
						
						modelService.removePerspectiveModel(p, window);
						
						// The loaded copy is appended at the end of the stack, so its position
						// among the other perspectives can change.
						perspectiveParent.getChildren().add(loadedPerspective);
					}
				} catch (IOException e) {
					System.err.println("Impossibile ripristinare la prospettiva");
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * A false return keeps the window open. Exit is confirmed first, then each dirty part in
		 * every visible window is prompted for.
		 */
		private class CustomCloseHandler implements IWindowCloseHandler {
			
			@Override
			public boolean close(MWindow window) {
				
				Shell shell = (Shell) window.getWidget();
				boolean doClose = MessageDialog.openConfirm(
						shell
						,"Conferma uscita"
						,"Si desidera uscire dall'applicazione?"
						);
				
				/*
				 * L'utente ha confermato uscendo, memorizza le eventuali prospettive che lo richiedono
				 */
				if(doClose) {
					// Perspectives are written before the dirty-part prompts, so they are stored
					// even if the user later presses Annulla and the window stays open.
					if(storePerspectives) {
						storePerspectives(window);
					}
				} else {
					return false;
				}
				
				/*
				 * Controlla che ci siano effettivamente delle parti da salvare
				 */
				Collection<EPartService> allPartServices = getAllPartServices();
				if(containsDirtyParts(allPartServices)) {
					/*
					 * iterate over all parts that are not saved
					 */
					return iterateOverDirtyParts(allPartServices, window);
				} else {
					return true;
				}
			}

			/**
			 * Writes each stored=true perspective as XMI to its own file. A failed write is
			 * printed and the remaining perspectives are still written.
			 */
			private void storePerspectives(MWindow window) {
				MPerspectiveStack stack = findStack(window.getChildren());
				
				if(stack == null) { //Non c'e' da fare nulla
					return;
				}
				
				E4XMIResourceFactory e4xmiResourceFactory = new E4XMIResourceFactory();
					
				for(MPerspective p : stack.getChildren()) {
					
					String storedValue = Optional.ofNullable(p.getProperties()).map((s) -> s.get("stored")).orElse(null);
					Boolean value = Boolean.valueOf(storedValue);
					
					if(!value) {
						continue;
					}
					
					/*
					 * Si prepara la risorsa
					 * ed esportare il contenuto su filesystem
					 */
					Resource resource = e4xmiResourceFactory.createResource(null);
					// A clone is saved because adding an EObject to a resource's contents removes
					// it from its current container, which would pull the live perspective out of
					// the window.
					MUIElement clonedPerspective = modelService.cloneElement(p, window);
					resource.getContents().add((EObject)clonedPerspective);
					
					try(FileOutputStream outputStream = new FileOutputStream(PerspectiveHelper.getFileNameForPersistence(p.getElementId()))) {
						resource.save(outputStream, null);
					} catch (IOException e) {
						System.err.println("Impossibile salvare la perspective");
						e.printStackTrace();
					}
				}
			}

			private Collection<EPartService> getAllPartServices() {
				// Only visible, rendered windows count; each one's context supplies its own part
				// service.
				return modelService.findElements(application, MWindow.class, 2, new ElementMatcher(null, MWindow.class, (String) null))
						.stream()
						.filter(w -> (w.isVisible() && w.isToBeRendered()))
						.map(w -> w.getContext().get(EPartService.class))
						.collect(Collectors.toList());
			}

			/**
			 * Returns true at the first service with a dirty part. An empty collection gives
			 * false, so the close goes ahead without prompts.
			 */
			private boolean containsDirtyParts(Collection<EPartService> partServices) {
				for(EPartService partService : partServices) { //Potrebbero esserci piu' partservice, almeno uno per finestra
					Collection<MPart> dirtyParts = partService.getDirtyParts();
					
					if(!dirtyParts.isEmpty()) { //Se ne e' stata trovata almeno una modificata, non iterare oltre
						return true;
					}
				}
				
				return false;
			}

			/**
			 * Prompts once per dirty part. YES saves the part, NO skips it, and CANCEL or a failed
			 * save stops at once and keeps the window open; parts already saved stay saved.
			 */
			private boolean iterateOverDirtyParts(Collection<EPartService> allPartServices, MWindow window) {
				for(EPartService partService : allPartServices) {
					Collection<MPart> dirtyParts = partService.getDirtyParts();
					
					for(MPart dirtyPart : dirtyParts) {
						/*
						 * Ci sono parti da salvare, aprire la finestra di dialogo
						 */
						switch (promptToSaveDialog(dirtyPart, window)) {
							case YES: {
								// false suppresses CustomSaveHandler's own prompt, since the user
								// has just answered.
								if (!saveHandler.save(dirtyPart, false)) {
									return false;
								}
								break;
							}
							case CANCEL: {
								return false; //Ha chiuso col pulsante CANCEL quindi non si continua con il salvataggio
							}
							default: {
								break;
							}
						}
					}
				}
				
				return true;
			}
			
			/**
			 * Buttons 0, 1 and 2 map to Si, No and Annulla. Any other result, such as closing the
			 * dialog without pressing a button, counts as CANCEL.
			 */
			private Save promptToSaveDialog(MPart dirtyPart, MWindow window) {	
				MessageDialog dialog = new MessageDialog(
					(Shell) window.getWidget()
					,"Salvare?"
					, null
					, "'" + dirtyPart.getLabel() + "' \u00e8 stato modificato. Procedere con il salvataggio?"
					, MessageDialog.QUESTION
					, new String[] {"Si","No","Annulla"}
					, SWT.NONE
				);
				
				//Open dialog
				switch(dialog.open()) {
					case 0: {
						return Save.YES;
					}
					case 1: {
						return Save.NO;
					}
					case 2: {
						return Save.CANCEL;
					}
					default: {
						return Save.CANCEL;
					}
				}
			}
		}

		private class CustomSaveHandler extends PartServiceSaveHandler {
			@Override
			public boolean save(MPart dirtyPart, boolean confirm) {
				final Object client;

				// With confirm, NO counts as success without persisting, CANCEL aborts, and YES
				// falls through to persist.
				if (confirm) {
					switch (promptToSave(dirtyPart)) {
					case NO:
						return true;
					case CANCEL:
						return false;
					default:
						break;
					}
				}

				client = dirtyPart.getObject();
				try {
					// Calls the part object's @Persist method with the part's context. Only a
					// SaveAction.CANCEL result fails; null or any other result counts as saved.
					Object result = ContextInjectionFactory.invoke(client, Persist.class, dirtyPart.getContext());
					if (result instanceof SaveAction) {
						switch ((SaveAction) result) {
						case YES:
							return true;
						case NO:
							return true;
						case CANCEL:
							return false;
						default:
							return true;
						}
					}
					// Default return value: ok
					return true;
				} catch (InjectionException e) {
					// Failures are reported as false so the caller can stop closing.
					String id = dirtyPart.getElementId();
					log("Failed to persist contents of part", "Failed to persist contents of part ({0})", id, e); //$NON-NLS-1$
					return false;
				} catch (RuntimeException e) {
					String id = dirtyPart.getElementId();
					log("Failed to persist contents of part via DI", //$NON-NLS-1$
							"Failed to persist contents of part ({0}) via DI", //$NON-NLS-1$
							id, e);
					return false;
				}
			}
			
			private void log(String unidentifiedMessage, String identifiedMessage, String id, Exception e) {
				// The message naming the part is chosen only for a non-null, non-empty id.
				if (id != null && id.length() != 0) {
					System.err.println(MessageFormat.format(identifiedMessage, id));
				} else {
					System.err.println(unidentifiedMessage);
				}
				e.printStackTrace();
			}
		}
	}

	protected abstract String getMainWindowId();
	/**
	 * Returns the first perspective stack among the window's direct children. The result is null
	 * for a null or empty list or when there is none; nested containers are not searched.
	 */
	private MPerspectiveStack findStack(List<MWindowElement> children) {
		if(children == null || children.isEmpty()) {
			return null;
		}
		
		for(MWindowElement element : children) {
			if(element instanceof MPerspectiveStack) {
				return (MPerspectiveStack) element;
			}
		}
		
		return null;
	}
}
