/*
 * Shared SWT helpers on the startup display: they build shells of fixed styles, centre them, make
 * message boxes, fill and expand trees from XML, measure text and dispose widgets. All message
 * boxes share one lazily created parent shell, which is rebuilt if it has been disposed. The tree
 * filler stores each DOM Node on its TreeItem with setData, so later handlers can read the node
 * back from a selected item.
 */
package com.zenremex.ep;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GUIHelper {
	private Display display = StartupManager.display;
	private Shell mbs;//消息框的父窗体
	/**
	 * type 0 to 4 picks a style set; any other value returns null.
	 */
	public Shell getShell(int type)
	{
		Shell s=null;
		switch(type)
		{
			case 0:
				s=new Shell(display, SWT.ON_TOP);//默认
				break;
			case 1:
				s=new Shell(display, SWT.ON_TOP | SWT.BORDER | SWT.RESIZE);//边框，可调
				break;
			case 2:
				s=new Shell(display, SWT.SHELL_TRIM);//标准窗口
				break;
			case 3:
				s=new Shell(display, SWT.ON_TOP | SWT.CLOSE);//可关闭
				break;
			case 4:
				s=new Shell(display, SWT.ON_TOP | SWT.BORDER);//边框
				break;
		}
		return s;
	}
	
	public void setMiddleShell(Shell s) {
		// Centres against the whole display bounds, so the shell should be sized before this call;
		// a 400x300 shell on a 1920x1080 display goes to (760, 390).
		Rectangle splashRect = s.getBounds(); 
		Rectangle displayRect = display.getBounds(); 
		int x = (displayRect.width - splashRect.width) / 2; 
		int y = (displayRect.height - splashRect.height) / 2;
		s.setLocation(x,y);
	}
	
	//消息框共用一个父窗体
	private Shell getMBParent()
	{
		// Reusing one parent stops each box from leaving a new hidden shell behind; a disposed
		// parent is replaced.
		if(mbs==null||mbs.isDisposed())mbs=getShell(0);
		return mbs;
	}
	
	public MessageBox getMB_OK(String t,String m)
	{
		MessageBox mb=new MessageBox(getMBParent(), SWT.ICON_INFORMATION | SWT.OK | SWT.ON_TOP);
		mb.setText(t);
		mb.setMessage(m);
		return mb;
	}
	
	public MessageBox getMB_OK_CANCEL(String t,String m)
	{
		MessageBox mb=new MessageBox(getMBParent(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL| SWT.ON_TOP);
		mb.setText(t);
		mb.setMessage(m);
		return mb;
	}
	
	/**
	 * A null argument leaves that FormData field at its default, so callers pass only the
	 * attachments and sizes they need.
	 */
	public void setFA(Control c,FormAttachment top,FormAttachment bottom,
			FormAttachment left,FormAttachment right,Integer w,Integer h)
	{
		FormData fd=new FormData();
		if(top!=null)fd.top=top;
		if(bottom!=null)fd.bottom=bottom;
		if(left!=null)fd.left=left;
		if(right!=null)fd.right=right;
		if(w!=null)fd.width=w;
		if(h!=null)fd.height=h;
		c.setLayoutData(fd);
	}
	
	/**
	 * Recursively adds one item per element child of nl, skipping tab and tool elements together
	 * with their subtrees. Each element needs name, ostype and img attributes; a missing one
	 * throws, and the catch then ends the rest of that level.
	 */
	public void getAll(TreeItem ti,NodeList nl)
	{
		try
		{
			TreeItem t=null;
			for(int i=0;i<nl.getLength();i++)
			{
				Node n=nl.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE&&!n.getNodeName().equals("tab")&&!n.getNodeName().equals("tool")) {
					t=new TreeItem(ti, SWT.NONE);
					t.setText(n.getAttributes().getNamedItem("name").getNodeValue());
					// ostype 2 shows the icon greyed: a grey copy is built from the loaded image,
					// and the original is disposed at once.
					if(n.getAttributes().getNamedItem("ostype").getNodeValue().equals("2"))
			        {
						Image img=new Image(display, "resource/"+
								n.getAttributes().getNamedItem("img").getNodeValue());
						t.setImage(new Image(display,img,SWT.IMAGE_GRAY));
						img.dispose();
			        }else
			        {
			        	t.setImage(new Image(display, "resource/"+
			        			n.getAttributes().getNamedItem("img").getNodeValue()));
			        }
					t.setData(n);
					if(n.hasChildNodes())
						getAll(t, nl.item(i).getChildNodes());
				}
			}
        } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void clrCTabItems(CTabItem[] c)
	{
		if(c.length>0)
			for(int i=0;i<c.length;i++)
			{
				c[i].dispose();
			}
	}
	
	/**
	 * Disposes controls from index s to the end and keeps the first s; an s at or beyond the
	 * length does nothing.
	 */
	public void clrControls(Control[] c,int s)
	{
		if(c.length>s)
			for(int i=s;i<c.length;i++)
			{
				c[i].dispose();
			}
	}
	
	/**
	 * Returns the pixel width of str in c's current font, summed character by character; returns 0
	 * if the GC cannot be created.
	 */
	public int getaw(String str,Control c)
	{
		int width=0;
		try
		{
			GC gc=new GC(c);
			for(int i=0;i<str.length();i++)
			{
				width+=gc.getAdvanceWidth(str.charAt(i));
			}
			gc.dispose();
        } catch (Exception e) {
			e.printStackTrace();
		} 
		return width;
	}
	
	/**
	 * Expands ti and every descendant, depth-first.
	 */
	public void expandedAll(TreeItem ti)
	{
		try
		{
			ti.setExpanded(true);
			TreeItem[] tis=ti.getItems();
			for(int i=0;i<tis.length;i++)
			{
				expandedAll(tis[i]);
			}
        } catch (Exception e) {
			e.printStackTrace();
		} 
	}

}
