/*
 * Refreshes a signature dialog's error label with its stored error text wrapped in an HTML table,
 * then leaves the waiting state and repacks the dialog.
 */
package priravik.rta;

//////////////////////////////////////////////////////////////////////////////
// UPDATER
//////////////////////////////////////////////////////////////////////////////
class ErrorTextUpdater implements Runnable
{
	final GetSignatureDialog dialog;
	ErrorTextUpdater(GetSignatureDialog dialog) { this.dialog = dialog; }

	/**
	 * The label width is read when this runs so the text wraps to the label's current size, and
	 * pack follows so the dialog fits the new text.
	 */
	public void run()
	{
		// Set text, considering width
		dialog.m_error.setText(
			"<!doctype html><html><table width=" +
			dialog.m_error.getWidth() + ">" +
			dialog.m_errorText + "</table></html>" );

		// Show control
		dialog.setWaiting(false);

		// And resize
		dialog.pack();
	}
}
