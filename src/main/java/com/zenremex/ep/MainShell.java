/*
 * Builds and runs the desktop front end: a splash window, a borderless mini window with a
 * scrolling breadcrumb label and a second browser, a maximized main window, and a system tray icon
 * with a pop-up menu. The constructor builds the windows in the order splash, mini, main. openWin
 * then opens the main window and runs the SWT event loop until the main shell is disposed.
 * Selecting a node in the left tree, which is read from the tree XML, loads that node's link into
 * the main browser. The mini browser copies each location change, and the tabs, tool icons and
 * breadcrumb are rebuilt. A background thread moves the breadcrumb label while runbb is true and
 * keeps running while runb is true; the exit and update paths clear runb before disposing.
 */
package com.zenremex.ep;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 主界面类 - 非程序入口.
 */
public class MainShell {
	/**
	 * Static, taken from StartupManager in the constructor; every listener uses it for cursors,
	 * images, the tray and asyncExec.
	 */
	private static Display display;
	/**
	 * Document element of the tree XML; createMain passes it to createTree to fill the left-hand
	 * tree.
	 */
	private Element root;
	private Shell splash;
	/**
	 * Keeps the marquee thread's while loop alive; each exit or update path sets it to false so
	 * the thread stops.
	 */
	private boolean runb;
	/**
	 * Whether the marquee label moves on each tick. It is set true when the mini window is shown,
	 * and false when that window is hidden or while the label is held for dragging.
	 */
	private boolean runbb;
	/**
	 * True while the mini window's shortcut bar tcom is collapsed; the expand label toggles it,
	 * and the maximize label collapses the bar before switching windows.
	 */
	private boolean ishd;
	/**
	 * Breadcrumb text that marqueeText builds from the selected node up to body, shown in the
	 * scrolling label sl.
	 */
	private String scrotext;
	private Label sl;
	/**
	 * Pixel width returned by getaw for the breadcrumb. The marquee uses it as the label width and
	 * as the distance the label must pass beyond the left edge before it wraps.
	 */
	private int sl_width;
	/**
	 * Drag state shared by the three draggable labels of the mini window. Slot 4 is the pressed
	 * flag, slots 2 and 3 hold the screen point of the press, slots 5 and 6 hold the window
	 * location at the press, and slots 0 and 1 hold the latest offset.
	 */
	private int[] num;
	/**
	 * Prefix that is joined with a node's link attribute to form the file URL loaded into the
	 * browser.
	 */
	private String furl;

	private Shell ms;
	private Browser minbro;
	private Composite tcom;// 手动展开栏

	private Shell shell;
	private static Tray tray;
	private ToolTip tip;
	private SashForm sf;
	private Tree tree;
	private Tree subtree;
	private Composite rightCom;// 右边窗体
	private Composite toolCom;// 工具栏
	private Composite tabcom;
	private Browser browser;
	private CTabFolder rtab;// 右边CTab标签

	private GUIHelper gh;
	/**
	 * Last tick field seen in a cmdOpen status text from the main browser, so a repeated status
	 * report with the same tick does not launch a second window.
	 */
	private String btimeTick;// 首页消息盒子
	/**
	 * The same guard for the mini browser, kept separate so that each browser tracks its own last
	 * tick.
	 */
	private String mtimeTick;// 迷你消息盒子

	/**
	 * True while a help window is open, so openHelp brings that window forward instead of building
	 * another.
	 */
	private boolean hbflag = false;// 标记帮助
	private Shell hs;// 帮助窗体

	/**
	 * 构造方法.
	 */
	public MainShell() {
		// The order matters: the main browser's location listener writes into minbro, which
		// createMin creates. createMin's listeners touch shell and toolCom only when events fire,
		// after createMain has run. Each create method catches its own exceptions, so this handler
		// sees failures from the field setup, such as reading the tree XML, and ends the process
		// with status 1.
		try {
			display = StartupManager.display;
			root = Resources.getDoc(Resources.TREE_XML).getDocumentElement();
			runb = true;
			runbb = false;
			ishd = true;
			scrotext = "";
			sl_width = 0;
			num = new int[7];
			num[2] = 0;// startx
			num[3] = 0;// starty
			num[4] = 0;// mousedown
			furl = "file:///" + Resources.LOCAL_DIR + "/";
			gh = new GUIHelper();
			btimeTick = "";
			mtimeTick = "";

			createSplash();
			createMin();
			createMain();
		} catch (Exception e) {
			e.printStackTrace();
			new GUIHelper().getMB_OK(Resources.ALERT_TEXT, Resources.ERROR_MESS).open();
			System.exit(1);
		}
	}

	/**
	 * Splash窗体.
	 */
	private void createSplash() {
		try {
			splash = gh.getShell(0);
			splash.setSize(430, 280);
			splash.setLayout(new FillLayout());
			Label splab = new Label(splash, SWT.NONE);// 画面标签
			splab.setImage(Resources.splash_bg);
			// pack runs after setMiddleShell and sizes the window to what the image label needs,
			// replacing the 430 by 280 size set above.
			gh.setMiddleShell(splash);
			splash.pack();
			splash.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 迷你窗体.
	 */
	private void createMin() {
		try {
			ms = gh.getShell(1);
			ms.setMinimumSize(100, 100);
			// Half the screen width and two fifths of its height; on a 1920 by 1080 screen this
			// gives 960 by 432.
			ms.setSize(display.getBounds().width / 2, display.getBounds().height * 2 / 5);
			// Window width subtracted from screen width puts the right edge on the screen edge, 20
			// pixels from the top; with the example above, x is 960.
			ms.setLocation(display.getBounds().width - ms.getSize().x, 20);
			ms.setBackground(Resources.mscol);
			FormLayout f = new FormLayout();
			f.marginHeight = 1;
			f.marginWidth = 1;
			ms.setLayout(f);

			final Label tl = new Label(ms, SWT.NONE);// 边框顶标签
			sl = new Label(ms, SWT.NONE);// 自滚动标签
			gh.setFA(sl, new FormAttachment(0, 0), null, new FormAttachment(0, 0), null, 0, null);
			Label bl = new Label(ms, SWT.NONE);// 边框底标签
			Composite bcom = new Composite(ms, SWT.NONE);// 底栏
			final Label mcl = new Label(bcom, SWT.NONE);// 最大
			final Label tpl = new Label(bcom, SWT.NONE);// 展开
			final Label hdl = new Label(bcom, SWT.NONE);// 隐藏
			final Label cl = new Label(bcom, SWT.NONE);// 关闭
			tcom = new Composite(ms, SWT.NONE);// 手动展开栏
			RowLayout rl = new RowLayout();
			rl.marginTop = 8;
			rl.spacing = 14;
			tcom.setLayout(rl);
			minbro = new Browser(ms, SWT.NONE);// 浏览器
			// Pages signal a command through the status text. Only text starting with cmdOpen is
			// acted on; it is split on commas, field 1 is the tick and field 2 goes to
			// openFlashWin. A text without a second field makes index 1 throw inside this
			// listener.
			minbro.addStatusTextListener(new StatusTextListener() { // 状态监听
				public void changed(StatusTextEvent te) {
					String ourl = te.text.trim();
					if (ourl.startsWith("cmdOpen")) {
						if (!mtimeTick.equals(ourl.split(",")[1])) {
							mtimeTick = ourl.split(",")[1];
							openFlashWin(ourl);
							mcl.forceFocus();
						}
					}
				}
			});

			gh.setFA(tl, new FormAttachment(0, 0), null, new FormAttachment(0, 0), null, 55, null);
			tl.setText(Resources.CLEW_TEXT);
			tl.setBackgroundImage(Resources.mst_bg);
			gh.setFA(bl, new FormAttachment(0, 0), null, new FormAttachment(0, 0), new FormAttachment(100, 0), null, null);
			bl.setBackgroundImage(Resources.mst_bg);
			sl.setBackgroundImage(Resources.mst_bg);
			// The browser fills the space between the top border label and the bottom bar, across
			// the full width.
			gh.setFA(minbro, new FormAttachment(tl, 0), new FormAttachment(bcom, 0), new FormAttachment(0, 0), new FormAttachment(100, 0), null, null);

			Menu menu = new Menu(ms, SWT.POP_UP);
			minbro.setMenu(menu);
			minbro.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent arg0) {// 阻止默认右键事件
				}
			});

			gh.setFA(bcom, null, new FormAttachment(tcom, 0), new FormAttachment(0, 0), new FormAttachment(100, 0), null, 35);
			bcom.setBackgroundImage(Resources.mss_bg);
			bcom.setLayout(new FormLayout());

			gh.setFA(tcom, null, new FormAttachment(100, 0), new FormAttachment(0, 0), new FormAttachment(100, 0), null, 0);
			tcom.setBackgroundImage(Resources.mse_bg);

			gh.setFA(mcl, null, new FormAttachment(100, -5), new FormAttachment(2, 0), null, null, null);
			mcl.setImage(Resources.tp_max);
			mcl.addMouseMoveListener(new MouseMoveListener() {
				public void mouseMove(MouseEvent e) {
					mcl.setCursor(display.getSystemCursor(SWT.CURSOR_HAND));// 变换鼠标指针
				}
			});
			mcl.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent arg0) {
					// If the shortcut bar is open, it is collapsed first and its height taken off
					// the window, so the mini window returns to its base size the next time it is
					// shown.
					if (!ishd) {
						gh.setFA(tcom, null, new FormAttachment(100, 0), new FormAttachment(0, 0), new FormAttachment(100, 0), null, 0);
						ms.setSize(ms.getSize().x, ms.getSize().y - tcom.getSize().y);
						ishd = true;
					}
					// Pauses the marquee while the mini window is hidden; the tray icon, the ml
					// label, tool clicks and restoreWindow set it true again when they show the
					// window.
					runbb = false;

					ms.setVisible(false);
					shell.setVisible(true);
					shell.setFocus();
				}
			});

			gh.setFA(tpl, null, new FormAttachment(100, -5), new FormAttachment(mcl, 10), null, null, null);
			tpl.setImage(Resources.tp_btn2);
			tpl.addMouseMoveListener(new MouseMoveListener() {
				public void mouseMove(MouseEvent arg0) {
					tpl.setCursor(display.getSystemCursor(SWT.CURSOR_HAND));// 变换鼠标指针
				}
			});
			tpl.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent arg0) {
					// Computes the extra height for the bar. The first row costs 34 pixels, and
					// each icon adds its width plus 14 (the row spacing). When the running total
					// passes the window width by more than 3, a new row starts with that icon and
					// adds 37 pixels. Example: window 300 wide, icons 80 wide: 94, 188, 282, then
					// 376 exceeds by 76, so theight becomes 71.
					int theight = 34;
					int temp = 0;
					if (ishd) {
						// Child 0 of toolCom is the ml label created in createMain, so more than
						// one child means at least one tool icon exists, and the loop starts at 1.
						int labnum = toolCom.getChildren().length;
						if (labnum > 1) {// 判断是否有快捷图标
							gh.setFA(tcom, null, new FormAttachment(100, 0), new FormAttachment(0, 0), new FormAttachment(100, 0), null, null);
							gh.clrControls(tcom.getChildren(), 0);// 清除菜单
							for (int i = 1; i < labnum; i++) {
								Image bgimg = toolCom.getChildren()[i].getBackgroundImage();
								temp = temp + bgimg.getBounds().width + 14;
								if (temp - ms.getSize().x > 3) {
									temp = bgimg.getBounds().width + 14;
									theight = theight + 37;
								}
								RowData lrd = new RowData();
								lrd.width = bgimg.getBounds().width;
								lrd.height = bgimg.getBounds().height;
								final Label b = new Label(tcom, SWT.LEFT);
								b.setLayoutData(lrd);
								b.setBackgroundImage(bgimg);
								b.addMouseMoveListener(new MouseMoveListener() {
									public void mouseMove(MouseEvent e) {
										b.setCursor(display.getSystemCursor(SWT.CURSOR_HAND));// 变换鼠标指针
									}
								});
								// The command comes from the label data set in dynamicTools, so
								// the bar repeats the tools shown in the main window at the moment
								// of expanding, sharing their images.
								final String cmd = (String) toolCom.getChildren()[i].getData();
								b.addMouseListener(new MouseAdapter() {
									@Override
									public void mouseDown(MouseEvent e) {
										try {
											// Unlike the tool labels in the main window, launching
											// from here leaves window visibility unchanged.
											Runtime.getRuntime().exec(cmd);
										} catch (IOException ioe) {
											ioe.printStackTrace();
										}
									}
								});
							}
							// The window grows by the computed height; collapsing later shrinks it
							// by tcom's measured height, not by this value.
							ms.setSize(ms.getSize().x, ms.getSize().y + theight);
							ishd = false;
						}
					} else {// 手动隐藏展开栏
						gh.setFA(tcom, null, new FormAttachment(100, 0), new FormAttachment(0, 0), new FormAttachment(100, 0), null, 0);
						ms.setSize(ms.getSize().x, ms.getSize().y - tcom.getSize().y);
						ishd = true;
					}
				}
			});

			gh.setFA(hdl, null, new FormAttachment(100, -5), new FormAttachment(tpl, 10), null, null, null);
			hdl.setImage(Resources.tp_btn3);
			hdl.addMouseMoveListener(new MouseMoveListener() {
				public void mouseMove(MouseEvent arg0) {
					hdl.setCursor(display.getSystemCursor(SWT.CURSOR_HAND));// 变换鼠标指针
				}
			});
			hdl.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent arg0) {
					runbb = false;

					ms.setVisible(false);

					// The balloon tip is shown only when a tray was obtained; restoreWindow later
					// reads tip.isVisible to decide whether to reopen the mini window.
					if (tray != null) {
						tip.setVisible(true);
					}
				}
			});

			gh.setFA(cl, null, new FormAttachment(100, -5), new FormAttachment(hdl, 10), null, null, null);
			cl.setImage(Resources.tp_btn4);
			cl.addMouseMoveListener(new MouseMoveListener() {
				public void mouseMove(MouseEvent arg0) {
					cl.setCursor(display.getSystemCursor(SWT.CURSOR_HAND));// 变换鼠标指针
				}
			});
			cl.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent arg0) {
					// The mini window is hidden while the confirm dialog is open. On OK, the
					// marquee thread is stopped and the tray, mini and main shells are disposed;
					// disposing the main shell ends the loop in openWin. On cancel, the mini
					// window is shown again.
					ms.setVisible(false);

					int rc = gh.getMB_OK_CANCEL(Resources.EXIT_TEXT, Resources.EXIT_MESS).open();
					if (rc == SWT.OK) {
						runb = false;
						tray.dispose();
						ms.dispose();
						shell.dispose();
					} else {
						ms.setVisible(true);
						ms.setFocus();
					}
				}
			});

			// Background thread that paces the marquee at about one tick per 100 ms. Each tick
			// queues its widget work with asyncExec, because SWT widgets may only be touched on
			// the display thread.
			Runnable runnable = new Runnable() {
				int posX = 0;

				public void run() {
					while (runb) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						display.asyncExec(new Runnable() {// 更新UI
									public void run() {
										// posX is read and written only inside the queued
										// runnables, on the display thread. Each moving tick
										// shifts the label 6 pixels left; once it is fully past
										// the left edge, it restarts just beyond the right edge.
										// Example: width 640 and sl_width 120 give a reset to 642
										// after posX drops below -120. A reset tick does not move
										// the label.
										if (posX < -sl_width) {
											posX = ms.getSize().x + 2;
										} else {
											if (runbb) {
												posX = posX - 6;
												sl.setBounds(posX, 1, sl_width, 12);
											}
										}
									}
								});
					}
				}
			};
			new Thread(runnable).start();

			// controls mouse action
			tl.addListener(SWT.MouseDown, new Listener() {
				public void handleEvent(Event event) {
					// Only the first press records an anchor, so a second press before release
					// does not move it.
					if (num[4] == 0) {
						num[4] = 1;
						Point screenPoint = ms.toDisplay(event.x, event.y);
						num[2] = screenPoint.x;
						num[3] = screenPoint.y; // mousedown position
						num[5] = ms.getLocation().x;
						num[6] = ms.getLocation().y;
					}
				}
			});
			tl.addListener(SWT.MouseUp, new Listener() {
				public void handleEvent(Event event) {
					num[4] = 0; // mouse up
				}
			});
			tl.addListener(SWT.MouseMove, new Listener() {
				public void handleEvent(Event event) {
					if (num[4] == 1) {// mouse down
						Point screenPoint = ms.toDisplay(event.x, event.y);
						num[0] = screenPoint.x - num[2];
						num[1] = screenPoint.y - num[3];// change position
						// The new location is the saved window location plus how far the pointer
						// moved. Example: a press at screen (500,300) with the window at (800,20),
						// then a move to (520,310), gives (820,30).
						int x = num[5] - num[2] + screenPoint.x;
						int y = num[6] - num[3] + screenPoint.y;
						ms.setLocation(x, y);
					}
				}
			});

			sl.addListener(SWT.MouseDown, new Listener() {
				public void handleEvent(Event event) {
					// Pressing the scrolling label also pauses the marquee so it can serve as a
					// drag handle; release sets runbb true regardless of its state before the
					// press.
					runbb = false;

					if (num[4] == 0) {
						num[4] = 1;
						Point screenPoint = ms.toDisplay(event.x, event.y);
						num[2] = screenPoint.x;
						num[3] = screenPoint.y; // mousedown position
						num[5] = ms.getLocation().x;
						num[6] = ms.getLocation().y;
					}
				}
			});
			sl.addListener(SWT.MouseUp, new Listener() {
				public void handleEvent(Event event) {
					runbb = true;

					num[4] = 0; // mouse up
				}
			});
			sl.addListener(SWT.MouseMove, new Listener() {
				public void handleEvent(Event event) {
					if (num[4] == 1) {// mouse down
						Point screenPoint = ms.toDisplay(event.x, event.y);
						num[0] = screenPoint.x - num[2];
						num[1] = screenPoint.y - num[3];// change position
						int x = num[5] - num[2] + screenPoint.x;
						int y = num[6] - num[3] + screenPoint.y;
						ms.setLocation(x, y);
					}
				}
			});

			// The bottom border label repeats the same press, release and move handling as the top
			// label.
			bl.addListener(SWT.MouseDown, new Listener() {
				public void handleEvent(Event event) {
					if (num[4] == 0) {
						num[4] = 1;
						Point screenPoint = ms.toDisplay(event.x, event.y);
						num[2] = screenPoint.x;
						num[3] = screenPoint.y; // mousedown position
						num[5] = ms.getLocation().x;
						num[6] = ms.getLocation().y;
					}
				}
			});
			bl.addListener(SWT.MouseUp, new Listener() {
				public void handleEvent(Event event) {
					num[4] = 0; // mouse up
				}
			});
			bl.addListener(SWT.MouseMove, new Listener() {
				public void handleEvent(Event event) {
					if (num[4] == 1) {// mouse down
						Point screenPoint = ms.toDisplay(event.x, event.y);
						num[0] = screenPoint.x - num[2];
						num[1] = screenPoint.y - num[3];// change position
						int x = num[5] - num[2] + screenPoint.x;
						int y = num[6] - num[3] + screenPoint.y;
						ms.setLocation(x, y);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 主窗体.
	 */
	private void createMain() {
		try {
			// Builds the main window: a banner with four action labels on top, and below it a sash
			// with the node tree on the left and the tabbed browser with its tool bar on the
			// right.
			shell = gh.getShell(2);
			shell.setImage(Resources.tray_bg);
			shell.setText(Resources.SHELL_TEXT);
			shell.setMinimumSize(955, 700);

			GridLayout gl = new GridLayout();
			gl.horizontalSpacing = 0;
			gl.marginTop = -10;
			gl.marginLeft = -5;
			gl.marginBottom = -5;
			gl.marginRight = -5;
			gl.verticalSpacing = 0;
			shell.setLayout(gl);
			shell.setMaximized(true);
			shell.addShellListener(new ShellAdapter() {// 窗体关闭监听
						public void shellClosed(ShellEvent e) {
							shell.setVisible(false);

							int rc = gh.getMB_OK_CANCEL(Resources.EXIT_TEXT, Resources.EXIT_MESS).open();
							// Assigns e.doit the result of the OK test, so the close goes ahead
							// only when the user confirms; on cancel doit is false and the hidden
							// shell is shown again.
							if (e.doit = (rc == SWT.OK)) {
								runb = false;
								tray.dispose();
								shell.dispose();
							} else {
								shell.setVisible(true);
							}
						}
					});

			// getSystemTray returns null where the platform has no tray, which the mini window's
			// hide label checks before showing the tip.
			tray = display.getSystemTray();
			TrayItem item = new TrayItem(tray, SWT.NONE);
			item.setImage(Resources.tray_bg);
			// The tip belongs to the tray item and is shown by the mini window's hide label, not
			// on hover.
			tip = new ToolTip(shell, SWT.BALLOON | SWT.ICON_INFORMATION);
			tip.setAutoHide(true);
			tip.setMessage(Resources.TIP_MESS);
			item.setToolTip(tip);

			final Menu traym = new Menu(shell, SWT.POP_UP);
			MenuItem miun = new MenuItem(traym, SWT.PUSH);
			miun.setText(Resources.MIUN_TEXT);
			miun.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					// widgetSelected forwards to widgetDefaultSelected here and in the other menu
					// items, so both kinds of selection act the same.
					widgetDefaultSelected(e);
				}

				// The update path stops the marquee thread, removes the tray icon, hides the mini
				// window and disposes the main shell, which ends openWin's loop, then opens the
				// update window.
				public void widgetDefaultSelected(SelectionEvent e) {
					runb = false;
					tray.dispose();
					ms.setVisible(false);
					shell.dispose();
					new UpdateShell().openwin();
				}
			});

			new MenuItem(traym, SWT.SEPARATOR);

			MenuItem mihp = new MenuItem(traym, SWT.PUSH);
			mihp.setText(Resources.MIHP_TEXT);
			mihp.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					widgetDefaultSelected(e);
				}

				public void widgetDefaultSelected(SelectionEvent e) {
					openHelp();
				}
			});

			MenuItem miat = new MenuItem(traym, SWT.PUSH);
			miat.setText(Resources.MIAT_TEXT);
			miat.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					widgetDefaultSelected(e);
				}

				public void widgetDefaultSelected(SelectionEvent e) {
					// Whichever window is showing is hidden while the dialog is open and shown
					// again afterwards; the mini window is checked first.
					if (ms.getVisible()) {
						ms.setVisible(false);
						openAbout();
						ms.setVisible(true);
						ms.setFocus();
					} else {
						shell.setVisible(false);
						openAbout();
						shell.setVisible(true);
					}
				}
			});

			new MenuItem(traym, SWT.SEPARATOR);

			MenuItem miet = new MenuItem(traym, SWT.PUSH);
			miet.setText(Resources.MIET_TEXT);
			miet.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					widgetDefaultSelected(e);
				}

				public void widgetDefaultSelected(SelectionEvent e) {
					// Confirms exit from whichever window is visible; the same rules apply as for
					// the main window's close listener.
					if (ms.getVisible()) {
						ms.setVisible(false);
						int rc = gh.getMB_OK_CANCEL(Resources.EXIT_TEXT, Resources.EXIT_MESS).open();
						if (e.doit = (rc == SWT.OK)) {
							runb = false;
							tray.dispose();
							shell.dispose();
						} else {
							ms.setVisible(true);
							ms.setFocus();
						}
					} else {
						shell.setVisible(false);
						int rc = gh.getMB_OK_CANCEL(Resources.EXIT_TEXT, Resources.EXIT_MESS).open();
						if (e.doit = (rc == SWT.OK)) {
							runb = false;
							tray.dispose();
							shell.dispose();
						} else {
							shell.setVisible(true);
						}
					}
				}
			});

			item.addListener(SWT.MenuDetect, new Listener() {
				public void handleEvent(Event event) {
					// The pop-up opens at the pointer because the tray gives no anchor widget.
					traym.setLocation(display.getCursorLocation());
					traym.setVisible(true);
				}
			});
			item.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					// Clicking the tray icon restores and focuses the main window if it is visible
					// or minimized; otherwise it shows the mini window with the marquee running,
					// unless that window is already visible.
					if (shell.isVisible() || shell.getMinimized()) {
						shell.setMinimized(false);
						shell.setFocus();
					} else {
						if (!ms.isVisible()) {
							runbb = true;
							ms.setVisible(true);
							ms.setFocus();
						}
					}
				}
			});

			Composite up = new Composite(shell, SWT.NONE);
			// INHERIT_FORCE makes the child labels draw the banner image behind them.
			up.setBackgroundMode(SWT.INHERIT_FORCE);
			up.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			FormLayout fl = new FormLayout();
			fl.marginTop = 12;
			fl.marginBottom = 18;
			up.setLayout(fl);
			up.setBackgroundImage(Resources.ban_bg);

			final Label lUpdate = new Label(up, SWT.NONE);
			// The four banner labels are attached at 100 percent minus 210, 165, 120 and 75
			// pixels, 45 pixels apart.
			gh.setFA(lUpdate, null, null, null, new FormAttachment(100, -210), 29, 39);
			lUpdate.setImage(Resources.u_sc);
			lUpdate.setToolTipText(Resources.MIUN_TEXT);
			lUpdate.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					// Same update path as the tray menu's update item.
					runb = false;
					tray.dispose();
					ms.setVisible(false);
					shell.dispose();
					new UpdateShell().openwin();
				}
			});
			lUpdate.addMouseMoveListener(new MouseMoveListener() {
				public void mouseMove(MouseEvent arg0) {
					lUpdate.setCursor(display.getSystemCursor(SWT.CURSOR_HAND));// 变换鼠标指针
				}
			});
			final Label lHelp = new Label(up, SWT.NONE);
			gh.setFA(lHelp, null, null, null, new FormAttachment(100, -165), 29, 39);
			lHelp.setImage(Resources.h_sc);
			lHelp.setToolTipText(Resources.MIHP_TEXT);
			lHelp.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					openHelp();
				}
			});
			lHelp.addMouseMoveListener(new MouseMoveListener() {
				public void mouseMove(MouseEvent arg0) {
					lHelp.setCursor(display.getSystemCursor(SWT.CURSOR_HAND));// 变换鼠标指针
				}
			});
			final Label lAbout = new Label(up, SWT.NONE);
			gh.setFA(lAbout, null, null, null, new FormAttachment(100, -120), 29, 39);
			lAbout.setImage(Resources.a_sc);
			lAbout.setToolTipText(Resources.MIAT_TEXT);
			lAbout.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					if (ms.getVisible()) {
						ms.setVisible(false);
						openAbout();
						ms.setVisible(true);
						ms.setFocus();
					} else {
						shell.setVisible(false);
						openAbout();
						shell.setVisible(true);
					}
				}
			});
			lAbout.addMouseMoveListener(new MouseMoveListener() {
				public void mouseMove(MouseEvent arg0) {
					lAbout.setCursor(display.getSystemCursor(SWT.CURSOR_HAND));// 变换鼠标指针
				}
			});
			final Label lExit = new Label(up, SWT.NONE);
			gh.setFA(lExit, null, null, null, new FormAttachment(100, -75), 29, 39);
			lExit.setImage(Resources.e_sc);
			lExit.setToolTipText(Resources.MIET_TEXT);
			lExit.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					// Same exit confirmation as the tray menu's exit item, except that e.doit is
					// not set here.
					if (ms.getVisible()) {
						ms.setVisible(false);
						int rc = gh.getMB_OK_CANCEL(Resources.EXIT_TEXT, Resources.EXIT_MESS).open();
						if (rc == SWT.OK) {
							runb = false;
							tray.dispose();
							shell.dispose();
						} else {
							ms.setVisible(true);
							ms.setFocus();
						}
					} else {
						shell.setVisible(false);
						int rc = gh.getMB_OK_CANCEL(Resources.EXIT_TEXT, Resources.EXIT_MESS).open();
						if (rc == SWT.OK) {
							runb = false;
							tray.dispose();
							shell.dispose();
						} else {
							shell.setVisible(true);
						}
					}
				}
			});
			lExit.addMouseMoveListener(new MouseMoveListener() {
				public void mouseMove(MouseEvent arg0) {
					lExit.setCursor(display.getSystemCursor(SWT.CURSOR_HAND));// 变换鼠标指针
				}
			});

			Composite down = new Composite(shell, SWT.NONE);
			down.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			down.setLayout(new FillLayout());

			// The sash splits the area into the left tree and the right tab area; setWeights at
			// the end sets their starting widths.
			sf = new SashForm(down, SWT.NONE);
			sf.SASH_WIDTH = 5;
			sf.setBackground(Resources.tbcol);

			final Composite leftCom = new Composite(sf, SWT.NONE); // 左边窗体
			GridLayout leftCom_gl = new GridLayout();
			leftCom_gl.marginTop = 5;
			leftCom_gl.marginBottom = 4;
			leftCom_gl.marginLeft = 4;
			leftCom_gl.marginRight = -5;
			leftCom.setLayout(leftCom_gl);
			leftCom.setBackground(Resources.tbcol);
			final CTabFolder ltab = new CTabFolder(leftCom, SWT.BORDER);
			ltab.setBackground(Resources.scol);
			ltab.setSelectionBackground(Resources.left_tab);
			ltab.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			ltab.setTabHeight(28);
			ltab.marginHeight = -2;// 边框间隔距离
			ltab.marginWidth = -2;
			ltab.setMaximizeVisible(true);// 最大化、最小化按钮
			ltab.setMinimizeVisible(true);
			ltab.setSimple(false);// 三维样式
			final CTabItem ctia = new CTabItem(ltab, SWT.NONE);// 左边窗体CTabItem
			ctia.setText("  " + Resources.CTIA_TEXT + "  ");

			rightCom = new Composite(sf, SWT.NONE);// 右边窗体
			rightCom.setBackground(Resources.tbcol);
			GridLayout rightCom_gl = new GridLayout();
			rightCom_gl.marginTop = 5;
			rightCom_gl.marginBottom = 4;
			rightCom_gl.marginLeft = -5;
			rightCom_gl.marginRight = 4;
			rightCom.setLayout(rightCom_gl);
			rtab = new CTabFolder(rightCom, SWT.BORDER);
			rtab.setBackground(Resources.scol);
			rtab.setSelectionBackground(Resources.right_tab);
			rtab.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			rtab.setTabHeight(28);
			rtab.marginHeight = -2;
			rtab.marginWidth = -2;
			rtab.setMaximizeVisible(true);
			rtab.setMinimizeVisible(true);
			rtab.setSimple(false);
			// The tool bar's first child is always ml, created next; tool icons are appended after
			// it by dynamicTools.
			toolCom = new Composite(rightCom, SWT.NONE);// 工具栏
			RowLayout rl = new RowLayout();
			rl.marginTop = 4;
			rl.spacing = 8;
			toolCom.setLayout(rl);
			toolCom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			toolCom.setBackgroundImage(Resources.toolcom_bg);

			// The label is sized to the image because the image is set as a background, which does
			// not affect the label's preferred size.
			RowData mlrd = new RowData();
			mlrd.width = Resources.tp_min.getBounds().width;
			mlrd.height = Resources.tp_min.getBounds().height;
			final Label ml = new Label(toolCom, SWT.LEFT);
			ml.setLayoutData(mlrd);
			ml.setBackgroundImage(Resources.tp_min);
			ml.addMouseMoveListener(new MouseMoveListener() {
				public void mouseMove(MouseEvent e) {
					ml.setCursor(display.getSystemCursor(SWT.CURSOR_HAND));// 变换鼠标指针
				}
			});
			// Switches from the main window to the mini window and restarts the marquee.
			ml.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					shell.setVisible(false);

					ms.layout();
					ms.setVisible(true);
					ms.setFocus();
					runbb = true;
				}
			});

			tree = new Tree(ltab, SWT.NONE);// 左边窗体Tree
			createTree(tree, root);
			// Item 0 is the root item that createTree makes for the document element; it is
			// expanded so the first level shows.
			tree.getItem(0).setExpanded(true);
			tree.setBackgroundImage(Resources.treebg);
			ctia.setControl(tree);
			final CTabItem ctib = new CTabItem(ltab, SWT.NONE); // 创建CTabItem
			ctib.setText("  " + Resources.CTIB_TEXT + "  ");
			// Left empty here; it is refilled from the main tree's selection each time its tab is
			// chosen.
			subtree = new Tree(ltab, SWT.NONE);// CTabItem的Tree
			ctib.setControl(subtree);

			CTabItem ctic = new CTabItem(rtab, SWT.NONE);// 右边窗体CTabItem
			tabcom = new Composite(rtab, SWT.NONE);
			GridLayout tabcom_gl = new GridLayout();
			tabcom_gl.marginTop = -5;
			tabcom_gl.marginLeft = -5;
			tabcom_gl.marginRight = -5;
			tabcom_gl.marginBottom = -5;
			tabcom_gl.verticalSpacing = 0;
			tabcom.setLayout(tabcom_gl);
			ctic.setControl(tabcom);

			browser = new Browser(tabcom, SWT.NONE);// 浏览器
			browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			// Every page loaded in the main browser is also loaded in the mini browser, so the
			// mini window follows the main one.
			browser.addLocationListener(new LocationAdapter() {
				public void changed(LocationEvent le) {
					try {
						minbro.setUrl(le.location);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Same cmdOpen rule as the mini browser, but guarded by btimeTick.
			browser.addStatusTextListener(new StatusTextListener() { // 状态监听
				public void changed(StatusTextEvent te) {
					String ourl = te.text.trim();
					if (ourl.startsWith("cmdOpen")) {
						if (!btimeTick.equals(ourl.split(",")[1])) {
							btimeTick = ourl.split(",")[1];
							openFlashWin(ourl);
							ml.forceFocus();
						}
					}
				}
			});

			Menu menu = new Menu(shell, SWT.POP_UP);
			browser.setMenu(menu);
			browser.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent arg0) { // 阻止默认右键事件
				}
			});

			// click CTabItem select tree node
			ltab.addSelectionListener(new SelectionAdapter() {
				// On switching to the second tab, the subtree is rebuilt from the node of the main
				// tree's first selected item and fully expanded; with no selection, index 0
				// throws.
				public void widgetSelected(SelectionEvent se) {
					if (se.item == ctib) {
						subtree.removeAll();
						createTree(subtree, (Node) tree.getSelection()[0].getData());
						gh.expandedAll(subtree.getItems()[0]);
						subtree.setBackgroundImage(Resources.treebg);
					}
				}
			});
			// click max-min button
			ltab.addCTabFolder2Listener(new CTabFolder2Adapter() {
				// Minimizing the left folder gives the whole sash to the right side, and
				// maximizing gives it to the left; restore returns both folders to normal.
				public void minimize(CTabFolderEvent event) {
					sf.setMaximizedControl(rightCom);
					rtab.setMaximized(true);
				}

				public void maximize(CTabFolderEvent event) {
					sf.setMaximizedControl(leftCom);
					ltab.setMaximized(true);
				}

				public void restore(CTabFolderEvent event) {
					sf.setMaximizedControl(null);
					ltab.setMaximized(false);
					rtab.setMaximized(false);
				}
			});
			// A double-click toggles between the left side filling the sash and the normal split.
			ltab.addListener(SWT.MouseDoubleClick, new Listener() {
				public void handleEvent(Event e) {
					if (ltab.getMaximized()) {
						sf.setMaximizedControl(null);
						ltab.setMaximized(false);
						rtab.setMaximized(false);
					} else {
						sf.setMaximizedControl(leftCom);
						ltab.setMaximized(true);
					}
				}
			});
			rtab.addCTabFolder2Listener(new CTabFolder2Adapter() {
				public void minimize(CTabFolderEvent event) {
					sf.setMaximizedControl(leftCom);
					ltab.setMaximized(true);
				}

				public void maximize(CTabFolderEvent event) {
					sf.setMaximizedControl(rightCom);
					rtab.setMaximized(true);
				}

				public void restore(CTabFolderEvent event) {
					sf.setMaximizedControl(null);
					ltab.setMaximized(false);
					rtab.setMaximized(false);
				}
			});
			rtab.addListener(SWT.MouseDoubleClick, new Listener() {
				public void handleEvent(Event e) {
					if (rtab.getMaximized()) {
						sf.setMaximizedControl(null);
						ltab.setMaximized(false);
						rtab.setMaximized(false);
					} else {
						sf.setMaximizedControl(rightCom);
						rtab.setMaximized(true);
					}
				}
			});

			// The item data is the tab node that dynamicTabs stored; its link is loaded and the
			// tool icons are rebuilt from that node's tool children.
			rtab.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent se) {
					try {
						Node n = (Node) se.item.getData();
						browser.setUrl(furl + n.getAttributes().getNamedItem("link").getNodeValue());
						gh.clrControls(toolCom.getChildren(), 1);
						dynamicTools(n);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// Weights 2 and 5 give the left side 2/7 of the width; for example, 280 of 980 pixels.
			sf.setWeights(new int[] { 2, 5 }); // relative widths
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 动态设置右边标签.
	 */
	private void dynamicTabs(Node n, Composite c) {
		// Adds one right-hand tab per tab child element of n, or a single tab for n itself when it
		// has none. A node with two tab children gets two tabs, each storing its own node as data.
		try {
			boolean tabflag = true;
			for (int i = 0; i < n.getChildNodes().getLength(); i++) {
				if (n.getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE && n.getChildNodes().item(i).getNodeName().equals("tab")) {
					CTabItem ctic = new CTabItem(rtab, SWT.NONE);// 右边窗体CTabItem
					ctic.setText("  " + n.getChildNodes().item(i).getAttributes().getNamedItem("name").getNodeValue() + "  ");
					// All tabs share the composite c that holds the browser, so switching tabs
					// only changes the URL, through rtab's selection listener.
					ctic.setControl(c);
					ctic.setData(n.getChildNodes().item(i));
					tabflag = false;
				}
			}
			if (tabflag) {
				CTabItem ctic = new CTabItem(rtab, SWT.NONE);// 右边窗体CTabItem
				ctic.setText("  " + n.getAttributes().getNamedItem("name").getNodeValue() + "  ");
				ctic.setControl(c);
				ctic.setData(n);
			}
			// Selects the first tab and loads its link; when the node has tab children, this page
			// replaces the one the tree listener just loaded.
			rtab.setSelection(0);
			browser.setUrl(furl + ((Node) rtab.getItems()[0].getData()).getAttributes().getNamedItem("link").getNodeValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 动态设置工具图标.
	 */
	private void dynamicTools(Node n) {
		// Adds a clickable icon to the tool bar for each tool child element of n whose ostype is
		// 1.
		try {
			for (int i = 0; i < n.getChildNodes().getLength(); i++) {
				if (n.getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE && n.getChildNodes().item(i).getNodeName().equals("tool")) {
					// A missing ostype, img or link attribute throws here, and the outer catch
					// ends the loop, so later tools are not added.
					if (n.getChildNodes().item(i).getAttributes().getNamedItem("ostype").getNodeValue().equals("1")) {
						// The image path is relative to the working directory, under resource/.
						Image bgimg = new Image(display, "resource/" + n.getChildNodes().item(i).getAttributes().getNamedItem("img").getNodeValue());
						RowData lrd = new RowData();
						lrd.width = bgimg.getBounds().width;
						lrd.height = bgimg.getBounds().height;
						final Label b = new Label(toolCom, SWT.LEFT);
						b.setLayoutData(lrd);
						b.setBackgroundImage(bgimg);
						b.addMouseMoveListener(new MouseMoveListener() {
							public void mouseMove(MouseEvent e) {
								b.setCursor(display.getSystemCursor(SWT.CURSOR_HAND));// 变换鼠标指针
							}
						});
						final String cmd = n.getChildNodes().item(i).getAttributes().getNamedItem("link").getNodeValue();
						// Storing the command as label data lets the mini window's expand label
						// rebuild the same icons.
						b.setData(cmd);
						b.addMouseListener(new MouseAdapter() {
							@Override
							public void mouseDown(MouseEvent e) {
								try {
									Runtime.getRuntime().exec(cmd);
									// After the command starts, the main window is hidden and the
									// mini window shown with the marquee running.
									shell.setVisible(false);

									runbb = true;
									ms.layout();
									ms.setVisible(true);
								} catch (IOException ioe) {
									ioe.printStackTrace();
								}
							}
						});
					}
				}
			}
			// Lays out the tool bar and its parent so the new labels get their positions.
			toolCom.layout();
			rightCom.layout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置滚动文字.
	 */
	private void marqueeText(Node n) {
		// Prepends each ancestor's name, joined by an arrow, until it reaches body. Example: a
		// node C under B under A under body gives C, then B → C, then A → B → C.
		try {
			// The document node is not an element, so the recursion also stops there if no body
			// ancestor exists.
			if (n.getNodeType() == Node.ELEMENT_NODE && !n.getNodeName().equals("body")) {
				if (scrotext == "") {
					scrotext = n.getAttributes().getNamedItem("name").getNodeValue();
				} else {
					scrotext = n.getAttributes().getNamedItem("name").getNodeValue() + " → " + scrotext;
				}
				marqueeText(n.getParentNode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建树并添加节点选择监听.
	 */
	private void createTree(final Tree t, Node n) {
		// Makes a root item for n, stores n on it and fills its children. It also adds a fixed row
		// height and a Selection listener that rebuilds the right-hand side for the chosen node.
		try {
			TreeItem ti = new TreeItem(t, SWT.NONE);// 创建根节点
			ti.setText(n.getAttributes().getNamedItem("name").getNodeValue());
			// For ostype 2 only a gray copy is shown, so the colour original is disposed right
			// away.
			if (n.getAttributes().getNamedItem("ostype").getNodeValue().equals("2")) {
				Image img = new Image(display, "resource/" + n.getAttributes().getNamedItem("img").getNodeValue());
				ti.setImage(new Image(display, img, SWT.IMAGE_GRAY));
				img.dispose();
			} else {
				ti.setImage(new Image(display, "resource/" + n.getAttributes().getNamedItem("img").getNodeValue()));
			}
			ti.setData(n);
			NodeList nl = n.getChildNodes();
			gh.getAll(ti, nl);
			t.addListener(SWT.MeasureItem, new Listener() {
				public void handleEvent(Event event) {
					event.height = 24;
				}
			});
			// Order on selection: load the node's page, clear the old tabs, rebuild the tabs
			// (which may load the first tab's page), rebuild the tools, then rebuild the
			// breadcrumb and its measured width.
			t.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					try {
						Node n = (Node) event.item.getData();
						browser.setUrl(furl + n.getAttributes().getNamedItem("link").getNodeValue());

						gh.clrCTabItems(rtab.getItems());
						dynamicTabs(n, tabcom);// 动态设置右边标签
						gh.clrControls(toolCom.getChildren(), 1);
						dynamicTools(n);// 动态设置工具图标
						// For body the breadcrumb starts as the shell title, and marqueeText adds
						// nothing because it stops at body; any other node starts from an empty
						// string.
						if (n.getNodeName().equals("body")) {
							scrotext = Resources.SHELL_TEXT;
						} else {
							scrotext = "";
						}

						marqueeText(n);
						sl_width = gh.getaw(scrotext, sl);
						sl.setText(scrotext);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关于.
	 */
	private void openAbout() {
		// Defaults are used when the config XML or its elements cannot be read. A failure after
		// ProName was read keeps that title with the default content.
		String title = Resources.MIAT_TEXT;
		String content = Resources.SHOW_MESS;
		try {
			Element rootElement = Resources.getDoc(Resources.CONFIG_XML).getDocumentElement();
			NodeList nln = rootElement.getElementsByTagName("ProName");
			// Takes the text of the first child of the first ProName element as the title, and
			// ProVersion likewise as the content.
			title = nln.item(0).getChildNodes().item(0).getNodeValue();
			NodeList nlv = rootElement.getElementsByTagName("ProVersion");
			content = nlv.item(0).getChildNodes().item(0).getNodeValue();

			gh.getMB_OK(title, content).open();
		} catch (Exception e) {
			gh.getMB_OK(title, content).open();
		}
	}

	/**
	 * 帮助界面.
	 */
	private void openHelp() {
		try {
			// When a help window is already open, the existing hs is reused; the layout, size,
			// image and title are applied again before it is brought forward.
			if (!hbflag)
				hs = gh.getShell(2);
			hs.setLayout(new FillLayout());
			hs.setMinimumSize(400, 300);
			hs.setImage(Resources.tray_bg);
			hs.setText(Resources.MIHP_TEXT);
			if (!hbflag) {
				Browser hb = new Browser(hs, SWT.NONE);
				hb.setSize(800, 600);
				hb.setUrl(Resources.LOCAL_DIR + "/help.htm");
				// Closing the help window clears the flag, so the next call builds a new one.
				hs.addShellListener(new ShellAdapter() {// 窗体关闭监听
							public void shellClosed(ShellEvent e) {
								hbflag = false;
							}
						});

				hbflag = true;
				hs.pack();
				hs.open();
			} else {
				hs.forceActive();
				hs.forceFocus();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查更新.
	 */
	private void checknew() {
		try {
			DownloadFile df = new DownloadFile();

			String datestr = df.getTimeDiff();
			// The value from getTimeDiff is passed to checkisNew; only a true result asks the
			// user. OK takes the same update path as the menu, and cancel shows the main window
			// again.
			if (df.checkisNew(datestr)) {
				shell.setVisible(false);

				int rc = gh.getMB_OK_CANCEL(Resources.CUE_TEXT, Resources.CUE_MESS).open();
				if (rc == SWT.OK) {
					runb = false;
					tray.dispose();
					shell.dispose();
					new UpdateShell().openwin();
				} else {
					shell.setVisible(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重复运行时恢复窗体监听.
	 */
	public void restoreWindow() {
		// Handles a second launch of the program. An alert is shown, then the visible window is
		// brought forward. If the hide label left the tip showing, the mini window is reopened
		// with the marquee; otherwise the main window is shown.
		if (shell.isVisible()) {
			if (shell.getMinimized()) {
				gh.getMB_OK(Resources.ALERT_TEXT, Resources.ALERT_MESS).open();
				shell.setMinimized(false);
				shell.setFocus();
			} else {
				gh.getMB_OK(Resources.ALERT_TEXT, Resources.ALERT_MESS).open();
				shell.setFocus();
			}
		} else if (ms.isVisible()) {
			gh.getMB_OK(Resources.ALERT_TEXT, Resources.ALERT_MESS).open();
			ms.setFocus();
		} else if (tip.isVisible()) {
			gh.getMB_OK(Resources.ALERT_TEXT, Resources.ALERT_MESS).open();
			this.runbb = true;

			ms.setVisible(true);
			ms.setFocus();
		} else {
			gh.getMB_OK(Resources.ALERT_TEXT, Resources.ALERT_MESS).open();
			shell.setVisible(true);
			shell.setFocus();
		}
	}

	/**
	 * 打开Flash窗体.
	 */
	public void openFlashWin(String surl) {
		// Launches a separate JVM running f.jar from the working directory, with the third comma
		// field of the status text as its argument; a text with fewer than three fields throws
		// here, before the try.
		String[] comm = { "java", "-jar", "f.jar", surl.split(",")[2] };
		try {
			Runtime.getRuntime().exec(comm);
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * 打开主窗体并运行事件循环.
	 */
	public void openWin() {
		// For local or network mode, a false RUN_FLAG before opening closes the splash, shows the
		// licence message, removes the tray icon and exits with status 1.
		try {
			if (StartupManager.regstr.equals("local")) {// 校验认证
				if (!LocalReg.RUN_FLAG) {
					splash.dispose();

					gh.getMB_OK(Resources.ALERT_TEXT, Resources.NO_LICENSE).open();
					tray.dispose();
					System.exit(1);
				}
			}
			if (StartupManager.regstr.equals("network")) {
				if (!NetworkReg.RUN_FLAG) {
					splash.dispose();

					gh.getMB_OK(Resources.ALERT_TEXT, Resources.NO_LICENSE).open();
					tray.dispose();
					System.exit(1);
				}
			}

			// Selecting the first tree item gives the left-tab listener a selection to read.
			shell.open();
			tree.setFocus();
			tree.setSelection(tree.getItem(0));
			// Sleeps on the display thread, so the splash stays up for half a second with no
			// events handled before it is disposed.
			Thread.sleep(500);
			splash.dispose();
			this.checknew();// 检查更新
			// Standard SWT loop: dispatch an event or sleep until one arrives, ending when the
			// main shell is disposed by an exit or update path.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();

				// The flags are checked again after every dispatch or wake-up, so a flag that
				// turns false while running ends the process with the same message.
				if (StartupManager.regstr.equals("local")) {// 校验认证
					if (!LocalReg.RUN_FLAG) {
						gh.getMB_OK(Resources.ALERT_TEXT, Resources.NO_LICENSE).open();
						tray.dispose();
						System.exit(1);
					}
				}
				if (StartupManager.regstr.equals("network")) {
					if (!NetworkReg.RUN_FLAG) {
						gh.getMB_OK(Resources.ALERT_TEXT, Resources.NO_LICENSE).open();
						tray.dispose();
						System.exit(1);
					}
				}
			}
			// Release runs only after a normal end of the loop in network mode; the System.exit
			// paths skip it.
			if (StartupManager.regstr.equals("network"))
				NetworkReg.Release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
