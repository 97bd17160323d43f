/*
 * Program entry point: exactly one argument, trimmed, is kept in regstr, and if it is "local" or
 * "network" it starts LocalReg or NetworkReg; any other input does nothing.
 */
package com.zenremex.ep;

import org.eclipse.swt.widgets.Display;

public class StartupManager
{
	public static String regstr = "";
	public static Display display = Display.getDefault();

	public static void main(String[] args)
	{
		if(args != null && args.length == 1)
		{
			regstr = args[0].trim();
			if(regstr.equals("local"))
			{
				System.out.println("is Local Register");
				LocalReg.Startup();
			}
			if(regstr.equals("network"))
			{
				System.out.println("is Network Register");
				NetworkReg.Startup();
			}
		}
	}
}
