package com.pelladex.videosupport;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Static wrappers over MessageDialog. Each one un-minimizes the parent shell before the dialog
 * blocks.
 */
public class FocusMessageDialog {

	/**
	 * Shows a confirmation message dialog
	 * If the parent is minimized, restore the parent window before open the dialog.
	 *
	 * @param parent the parent shell of the dialog, or null if none
	 * @param title the dialog's title
	 * @param message the message
	 * @return <code>true</code> if the user presses the OK button,
	 * <code>false</code> otherwise
	 */
	public static boolean openConfirm(Shell parent, String title,
			String message) {
		 // Restoring first keeps the modal dialog from opening over a parent that stays minimized.
		 restoreShell(parent);
		// Returns true only when the first button (OK) is pressed; closing the dialog gives false.
		return MessageDialog.open(MessageDialog.CONFIRM, parent, title, message,
			MessageDialog.NONE);
	}

	/**
	 * Shows an error message dialog with the given title and message.
	 * If the parent is minimized, restore the parent window before open the dialog.
	 *
	 * @param parent the parent shell of the dialog, or null if none
	 * @param title the dialog's title
	 * @param message the message
	 */
	public static void openError(Shell parent, String title,
			String message) {
		 restoreShell(parent);
		MessageDialog.open(MessageDialog.ERROR, parent, title, message,
			MessageDialog.NONE);
	}

	/**
	 * Shows an information message dialog with the given title
	 * and message.
	 * If the parent is minimized, restore the parent window before open the dialog.
	 *
	 * @param parent the parent shell of the dialog, or null if none
	 * @param title the dialog's title
	 * @param message the message
	 */
	public static void openInformation(Shell parent, String title,
			String message) {
		 restoreShell(parent);
		MessageDialog.open(MessageDialog.INFORMATION, parent, title, message,
			MessageDialog.NONE);
	}

	/**
	 * Shows a question message dialog with the given title an message.
	 * If the parent is minimized, restore the parent window before open the dialog.
	 *
	 * @param parent the parent shell of the dialog, or null if none
	 * @param title the dialog's title
	 * @param message the message
	 * @return <code>true</code> if the user presses the Yes button,
	 * <code>false</code> otherwise
	 */
	public static boolean openQuestion(Shell parent, String title,
			String message) {
		 restoreShell(parent);
		// Returns true only when the first button (Yes) is pressed; closing the dialog gives
		// false.
		return MessageDialog.open(MessageDialog.QUESTION, parent, title,
			message, MessageDialog.NONE);
	}

	/**
	 * Shows a warning message dialog with the given title and message.
	 * If the parent is minimized, restore the parent window before open the dialog.
	 *
	 * @param parent the parent shell of the dialog, or null if none
	 * @param title the dialog's title
	 * @param message the message
	 */
	public static void openWarning(Shell parent, String title,
			String message) {
		 restoreShell(parent);
		MessageDialog
				.open(MessageDialog.WARNING, parent, title, message,
				MessageDialog.NONE);
	}
	
	/**
	 * A null parent is ignored. A parent that is not minimized is left as it is, so focus and size
	 * are unchanged.
	 */
	private static void restoreShell(Shell parent) {
		if (parent != null && parent.getMinimized()) {
			parent.setMinimized(false);
		}
	}
}
