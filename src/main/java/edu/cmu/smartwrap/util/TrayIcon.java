/*
 * Shows a system tray icon with a Quit menu item as soon as the class is initialized. Its main
 * keeps the process running by polling URLs until one refuses a connection. Both Quit and a
 * refused connection end the process with System.exit(0).
 */
package edu.cmu.smartwrap.util;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.ConnectException;
import java.net.URL;

import javax.swing.ImageIcon;

public class TrayIcon
{
	public class Quitter implements ActionListener
	{

		@Override
		public void actionPerformed(ActionEvent event)
		{
			System.exit(0);
		}
	}	
	
    public void show() throws Exception
    {
        //Check the SystemTray support
        if (SystemTray.isSupported())
        {
            // When the system tray is not supported, show does nothing and raises no error.
            SystemTray tray = SystemTray.getSystemTray();
            URL imgurl = getClass().getResource("/config/sw16.png");
            ImageIcon img = new ImageIcon(imgurl, "foobar");
            java.awt.TrayIcon icon = new java.awt.TrayIcon(img.getImage());
            
            PopupMenu popup = new PopupMenu();
            MenuItem item = new MenuItem("Quit");
            popup.add(item);
            icon.setPopupMenu(popup);

            item.addActionListener(new Quitter());
           
            tray.add(icon);
        }        
    }
    
	public TrayIcon()
	{
	}
	
	
	/**
	 * Runs before main on first use of the class. Failures are printed rather than rethrown, so
	 * main still runs.
	 */
	static
	{
		try
		{
			TrayIcon icon = new TrayIcon();
			icon.show();
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
		}
	}


	public static void main(String args[])
	{
		// The pause between polling rounds is in milliseconds.
		int pollDelay = Integer.parseInt(System.getProperty("POLLDELAY", "10000"));
		//exits once a polled URL refuses the connection
		while (true)
		{
			try
			{
				Thread.sleep(pollDelay);
				// Each round sleeps, then opens and closes each URL in args; with no args it only
				// sleeps. Errors other than a refused connection are printed and polling goes on.
				for (String poll:args)
				{
					System.err.println("POLL: "+poll);
					URL url = new URL(poll);
					url.openStream().close();
				}
			}
			catch (ConnectException nce)
			{
				System.exit(0);
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.err);
			}
		}		
	}
}
