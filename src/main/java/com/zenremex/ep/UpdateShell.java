/*
 * Shows an update window and downloads the files listed in UPDATELIST with a progress bar. openwin
 * lays out the widgets, opens the shell, starts downrun and then pumps SWT events until the
 * current shell is disposed. downrun checks the server through DownloadFile and starts a worker
 * thread. That thread fetches each listed file with GetFile, writes its timestamp to TIMEDIFF and
 * posts progress back to the UI thread. infowin swaps the window for a message box, and closewin
 * disposes it and returns to the registration shell chosen by StartupManager.regstr.
 */
package com.zenremex.ep;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class UpdateShell
{
	private Shell us;
	private Composite comp;
	private Label lu;
	private String LD_FN;
	/**
	 * Filled by DownloadFile.getDownNum as {first index, end index} of the items to fetch.
	 */
	private int[] dn;
	private String AT_NUM;
	private ProgressBar pb;
	private Label lc;
	private String PER_NUM;
	private Label ld;
	private Label lt;
	private Label ll;
	private Label ln;
	private Button btn;
	private int minimum ;
	private int maximum ;
	private String localdir;
	/**
	 * Last folder of the servlet URL with its slashes, such as "/s/"; createDownDir uses it to
	 * find where a file's relative path begins.
	 */
	private String urlflag;
	private InputStreamReader isr;
	private BufferedReader br;
	private String lDir = "";
	private GetFile gf;
	/**
	 * Shared by the UI thread and the worker. It is set when the shell is closed or a download
	 * fails, and the worker reads it after each item to decide whether to stop.
	 */
	private boolean bCancel = false;
	private String line;
	private String dfile;        
	private int downflag; //下载返回标志
	private GUIHelper gh;
	/**
	 * No widgets are built here; openwin must be called to lay them out and start the download.
	 */
	public UpdateShell()
	{
		try
		{
			localdir = Resources.LOCAL_DIR;
			urlflag = Resources.getUrlFlag();
			PER_NUM = ""; 
			AT_NUM = "";
			LD_FN = "";
			dn = new int[2];
			minimum = 0;
			line = "";
			
			gh=new GUIHelper();
			us = gh.getShell(3);
			
			us.setImage(Resources.tray_bg);
	        us.setText(Resources.US_TEXT);
	        us.setSize(420,190);
	        us.setLayout(new FillLayout());
	        
	        comp = new Composite(us,SWT.NONE);
	        comp.setLayout(new FormLayout());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	        
	}

	public void openwin()
	{ 
		lu = new Label(comp,SWT.NONE);
		lu.setText(Resources.LU_TEXT);
		FormData fd_lu = new FormData();
		fd_lu.top = new FormAttachment(0,20);
		fd_lu.left = new FormAttachment(0,20);
		fd_lu.width = 220;
		lu.setLayoutData(fd_lu);
		
		pb = new ProgressBar(comp,SWT.NONE);
		FormData fd_pb = new FormData();
		fd_pb.top = new FormAttachment(lu,20);
		fd_pb.left = new FormAttachment(0,20);
		fd_pb.width = 340;
		pb.setLayoutData(fd_pb);
		
		lc = new Label(comp,SWT.NONE);
		FormData fd_lc = new FormData();
		fd_lc.top = new FormAttachment(lu,20);
		fd_lc.left = new FormAttachment(pb,5);
		fd_lc.width = 30;
		lc.setLayoutData(fd_lc);
		
		ld = new Label(comp,SWT.NONE);
		ld.setText(Resources.RD_TEXT);
		FormData fd_ld = new FormData();
		fd_ld.top = new FormAttachment(pb,20);
		fd_ld.left = new FormAttachment(0,20);
		ld.setLayoutData(fd_ld);
		
		lt = new Label(comp,SWT.NONE);
		FormData fd_lt = new FormData();
		fd_lt.top = new FormAttachment(pb,20);
		fd_lt.left = new FormAttachment(ld,3);
		fd_lt.width = 90;
		lt.setLayoutData(fd_lt);
		
		ll = new Label(comp,SWT.NONE);
		ll.setText(Resources.AD_TEXT);
		FormData fd_ll = new FormData();
		fd_ll.top = new FormAttachment(pb,20);
		fd_ll.left = new FormAttachment(lt,10);
		ll.setLayoutData(fd_ll);
		
		ln = new Label(comp,SWT.NONE);
		FormData fd_ln = new FormData();
		fd_ln.top = new FormAttachment(pb,20);
		fd_ln.left = new FormAttachment(ll,0);
		fd_ln.width = 300;
		ln.setLayoutData(fd_ln);
		
		btn = new Button(comp,SWT.NONE);
		btn.setText(Resources.RN_TEXT);
		FormData fd_btn = new FormData();		
		fd_btn.top = new FormAttachment(ld,20);	
		fd_btn.left = new FormAttachment(0,180);		
		btn.setLayoutData(fd_btn); 
		
		btn.setEnabled(false);
		btn.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				closewin();
			}
		});
		
		
		gh.setMiddleShell(us);
        us.addShellListener(new ShellAdapter(){
        	// Closing the window makes the worker stop after its current item and returns to the
        	// registration window.
        	public void shellClosed(ShellEvent e)
        	{
        		bCancel = true;
        		closewin();
        	}
        });
 
       
        us.open();
       
        
        downrun();
		
        // The loop re-reads us on each pass, so it keeps running when infowin replaces the shell
        // and ends only when the replacement is disposed too.
        while(!us.isDisposed())
		{
			if(!us.getDisplay().readAndDispatch()) us.getDisplay().sleep();
		}
	}

	public void downrun()
	{
		try
		{
			DownloadFile df = new DownloadFile();
			// The getTimeDiff value is shown in the header when it is a number of milliseconds and
			// is also what checkCon checks; a false result shows ER_TEXT in place of the progress
			// window.
			String datestr = setUpdateInfo(df.getTimeDiff());

			if(!df.checkCon(datestr))
			{
				infowin(Resources.ER_TEXT);
			}
			else
			{
				// LD_FN is still "" here. A maximum of 0 means nothing to fetch and shows AN_TEXT.
				dn = df.getDownNum(LD_FN);	
				minimum = dn[0];
				maximum = dn[1];
				if(maximum == 0)
				{
					infowin(Resources.AN_TEXT);
				}
				else
				{
					pb.setMinimum(minimum);
					pb.setMaximum(maximum);					
					// Each UPDATELIST line is a URL, a "|" and a timestamp; the worker thread
					// closes the reader when it finishes.
					isr = new InputStreamReader(new FileInputStream(Resources.UPDATELIST));
					br = new BufferedReader(isr);			
					Runnable runnable = new Runnable()
					{
						public void run()
						{
							// Runs off the UI thread and reads one UPDATELIST line per index. The
							// progress bar advances for every index, even when the line is null. A
							// line without its separator, or one whose download throws, counts as
							// a failed download.
							for(int i = minimum;i<maximum;i++)
							{				
								try
								{						
									line = br.readLine();
									if(line != null)
									{
										dfile = line.substring(0,line.lastIndexOf("|"));
										lDir = createDownDir(dfile);	
										gf = new GetFile();		
										downflag = gf.download(dfile,lDir);
										if(downflag == 0)
										{						
											// For i = 2 and maximum = 8 this gives "38%" (0.375
											// rounded half-even) and "3/8".
											PER_NUM = new DecimalFormat("##%").format((i+1)*1.0/maximum);
											AT_NUM = (i+1) + "/" + maximum;
											LD_FN = line.substring(line.lastIndexOf("/")+1,line.lastIndexOf("|"));
											recTime(line.substring(line.lastIndexOf("|")+1));
										}				
									}
								}
								catch(Exception e){downflag = 1;}		
								// Widgets may only be touched on the UI thread, so this item's
								// values are copied and pushed through asyncExec.
								final int flag = downflag;
								final String per = PER_NUM, at = AT_NUM, fn = LD_FN;
								StartupManager.display.asyncExec(new Runnable()
								{
									public void run()
									{
										if (pb.isDisposed())return;
										if(bCancel)pb.setSelection(0);
										pb.setSelection(pb.getSelection()+1);
										lc.setText(per);
										lt.setText(at);
										ln.setText(fn);
										// The finish text and button appear only once the bar
										// reaches maximum, which is after the last item's update.
										if(maximum == pb.getSelection())
										{
											btn.setText(Resources.FD_TEXT);
											btn.setEnabled(true);
											btn.setFocus();
										}									
										if(flag != 0)
										{
											infowin(Resources.NS_TEXT);
											bCancel = true;
										}
									}
								});
								// Cleared before leaving, so the flag does not carry over to a
								// later run. A failed item ends the run too, so TIMEDIFF never
								// passes a file that was not downloaded.
								if(bCancel || flag != 0)
								{ 
									bCancel = false;
									break;
								}
							}						
							try
							{
								br.close();
								isr.close();
							}
							catch(IOException e)
							{
								e.printStackTrace();
							}
					}};
					new Thread(runnable).start();						
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	

	/**
	 * Shows the millisecond value after LU_TEXT in "yyyy-MM-dd HH:mm:ss" form. An empty string
	 * leaves the label alone, and a non-numeric one is printed and ignored; the input is returned
	 * unchanged in every case.
	 */
	public String setUpdateInfo(String datestr)
	{
		try
		{
			if(!datestr.equals(""))
			{
				Long date = Long.valueOf(datestr);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				lu.setText(Resources.LU_TEXT + sdf.format(date));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return datestr;
	}	
	
	public void infowin(String tips)
	{
		try
		{
			// The progress shell is replaced, not reused, so pb and its labels are disposed and
			// any pending worker update stops at its isDisposed check.
			if(!us.isDisposed())us.dispose();		
			us = gh.getShell(3);
			
			us.setImage(Resources.tray_bg);
	        us.setText(Resources.US_TEXT);
	        us.setSize(420,190);
	        us.setLayout(new FillLayout());
			
	        comp = new Composite(us,SWT.NONE);
	        comp.setLayout(new FormLayout());
	        
			Label l = new Label(comp,SWT.NONE);
			l.setText(tips);
			FormData fd_l = new FormData();
			fd_l.top = new FormAttachment(0,50);
			// roughly centre the message
			int leftOffset = (402-(tips.length()*12))/2;
			// For a 10-character message the offset is (402 - 120) / 2 = 141; a message longer
			// than 33 characters gives a negative offset.
			fd_l.left = new FormAttachment(0,leftOffset);
			l.setLayoutData(fd_l);
			
			btn = new Button(comp,SWT.NONE);
			btn.setText("  "+Resources.CF_TEXT+"  ");
			FormData fd_btn = new FormData();
			fd_btn.top = new FormAttachment(l,50);
			fd_btn.left = new FormAttachment(0,171);
			btn.setLayoutData(fd_btn);
			btn.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e)
				{
					closewin();
				}
			});
			
			
			
			gh.setMiddleShell(us);
			us.layout();			
			us.open();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public String createDownDir(String urlstr)
	{
		String tmpdir = "";
		String downdir = "";
		try
		{
			int ind = urlstr.lastIndexOf(urlflag);				
			if(ind < 0)
			{
			    downdir = localdir;
			}
			else
			{
				int spoint = 0;
				int epoint = 0;
				// The -1 keeps urlflag's trailing slash, so tmpdir starts with "/".
				tmpdir = urlstr.substring(ind+urlflag.length()-1);
				epoint =  tmpdir.lastIndexOf("/");		
				tmpdir =  tmpdir.substring(spoint,epoint);
				downdir = tmpdir.replace("/", File.separator);				
				downdir = localdir + downdir;		
				File f = new File(downdir);
				if(!isInsideLocalDir(f))
				{
					throw new IOException("Download directory outside of " + localdir + ": " + downdir);
				}
				f.mkdirs();				
			}
		}
		catch(Exception e)
		{
			downdir = localdir;
			e.printStackTrace();
		}
		return downdir;
	}
	
	/**
	 * Both paths are made canonical, which resolves ".." and links. Appending the separator stops
	 * a sibling such as "/w/resource2" from matching "/w/resource".
	 */
	private boolean isInsideLocalDir(File f) throws IOException
	{
		String base = new File(localdir).getCanonicalPath();
		String target = f.getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}
	
	/**
	 * Overwrites TIMEDIFF after every successful item, so after a stopped run it holds the
	 * timestamp of the last file fetched. PrintWriter hides I/O errors, so success is read from
	 * checkError after closing.
	 */
	public boolean recTime(String datestr)
	{
		boolean flag = false;
		try
		{			
			PrintWriter pw = new PrintWriter(new FileOutputStream(Resources.TIMEDIFF));
			pw.write(datestr);
			pw.close();
			flag = !pw.checkError();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * Disposing the shell ends the event loop in openwin. The registration window then reopens for
	 * "network" or "local"; for any other regstr nothing follows.
	 */
	public void closewin()
	{
		try
		{
			us.dispose();
			if(StartupManager.regstr.equals("network"))NetworkReg.ShellStartup();
			if(StartupManager.regstr.equals("local"))LocalReg.ShellStartup();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
