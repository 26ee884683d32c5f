package unnamed;

import java.awt.SystemTray;
import java.awt.TrayIcon;

/**
 * Helper wrapper to support system tray notifications
 */
public final class TrayNotifier
{

	/**
	 * Flag determines if system tray notifications are supported
	 */
	public final boolean supported;
	/**
	 * Public and left null by the constructor; it must be assigned before showMessage is called on
	 * a supported platform.
	 */
	public TrayIcon trayIcon;
	
	/**
	 * Construct new notifier
	 */
	public TrayNotifier()
	{
		if (SystemTray.isSupported())
		{
			this.supported = true;
		}
		else
		{
			this.supported = false;
		}
		this.trayIcon = null;
	}

	/**
	 * Show a message as a system tray notification    
	 * @param title  String - title text
	 * @param message  String - message text
	 * @param messageType TrayIcon.MessageType - message type (i.e. for icon
	 */
	public final void showMessage(final String title, final String message, final TrayIcon.MessageType messageType)
	{
		if (this.supported)
		{
			// Throws NullPointerException if trayIcon was never set, even when supported is true.
			this.trayIcon.displayMessage(title, message, messageType);
		}
	}
}
