/*
 * Runs a two-pane SWT calculator window: an editable Math Text area and a read-only Results area,
 * arranged in a vertical sash. Every edit recolors the text, updates the dirty flag and title, and
 * builds a new ExpressionEvaluation from a snapshot of the text and current settings, handing it
 * to a shared Debouncer. The window passes itself to each evaluation as the AppendableResult.
 * Results, error underlines and clearing come back through clearResults, markError and
 * appendResult, wrapped in Display.asyncExec. Only the latest evaluation is kept, because
 * preparing a new one cancels the previous one. Files with the .mik extension are opened, saved or
 * dropped onto the window, and the config store remembers the last directory, window size and
 * precision.
 */
package cz.cytefen.maxpr;

import cz.cytefen.concurrent.Debouncer;
import cz.cytefen.config.AppConfig;
import cz.cytefen.config.ConfigStore;
import cz.cytefen.maxpr.dialog.AboutDialog;
import cz.cytefen.maxpr.dialog.CompletionDialog;
import cz.cytefen.maxpr.dialog.FuncsDialog;
import cz.cytefen.maxpr.dialog.SettingsDialog;
import cz.cytefen.maxpr.util.AppIcons;
import cz.cytefen.maxpr.util.PrevTokenAnalyzer;
import cz.cytefen.maxpr.util.StyleRangeUtil;
import cz.cytefen.maxpr.util.StyleRangesScanner;
import cz.cytefen.maxpr.util.ThemeUtil;
import cz.cytefen.mexpr.Config;
import cz.cytefen.mexpr.SuppliersLibrary;
import cz.cytefen.mexpr.exception.ParseExpressionException;
import cz.cytefen.mexpr.exception.run.EvaluateException;
import cz.cytefen.mexpr.util.GoniometricMode;
import cz.cytefen.mexpr.util.classutil.ClassNamesUtil;
import cz.cytefen.swt.color.ColorUtil;
import cz.cytefen.swt.image.ImageUtil;
import cz.cytefen.swt.key.KeyLogger;
import cz.cytefen.swt.key.MouseLogger;
import cz.cytefen.swt.status.StatusUtil;
import cz.cytefen.swt.util.SMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.fensaren.core.SourcesEvaluator;
import org.fensaren.core.util.ExceptionFensarenMessage;
import org.fensaren.core.util.PathsUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each ExpressionEvaluation receives this window as its AppendableResult. The overrides below
 * touch SWT widgets, so they rely on the asyncExec wrapper built in prepareEvaluation to run on
 * the UI thread.
 */
public class FensarenGui extends ApplicationWindow implements AppendableResult {
	private static final Logger LOGGER = LoggerFactory.getLogger(FensarenGui.class);

	public static final String APP_NAME = "Fensaren Calculator";

	/** text evaluated to simple result */
	private StyledText resultStyledText;

	/** last evaluation task (it may still be running) */
	private ExpressionEvaluation evaluation;

	private Button stopButton;

	/** definitions modified from last load */
	private boolean dirtyLarge;
	
	private StyledText defLargeStyledText;
	/**
	 * Null until a file is loaded or saved; while null, Save asks for a name first, and New resets
	 * it so the next Save prompts again.
	 */
	private String filename;

	/**
	 * Assigned near the end of createContents from the editor's background, so it stays null until
	 * the widgets exist; markError draws with it.
	 */
	private Color redColor;

	/**
	 * Read only in createContents, so it has to be set before the window creates its contents; it
	 * is cleared after a successful load.
	 */
	private String initialFilename;

	/**
	 * The 20 is replaced in the constructor by the configured value, which defaults to 16, and is
	 * re-read after the Settings dialog closes.
	 */
	private Integer significantFiguresPrecision = 20;

	/**
	 * Shared by scheduleEvaluation and loadLibraries, and shut down in close.
	 */
	private final Debouncer debouncer = new Debouncer(350, "fensaren-evaluation");

	private SourcesEvaluator sourcesEvaluator;

	private Button scientificButton;
	
	/**
	 * Changed by the Rad/Deg radio buttons and passed to each evaluation through createConfig.
	 */
	private GoniometricMode goniometricMode = GoniometricMode.RAD;

	/**
	 * Menu bar and status line are requested here, before JFace creates the shell. The
	 * SourcesEvaluator is built once and reused by every evaluation.
	 */
	FensarenGui() {
		super(null);
		LOGGER.info("Opened maxpression");
		addMenuBar();
		addStatusLine();
		sourcesEvaluator = createSourcesEvaluator();
		ConfigStore configStore = AppConfig.getInstance().getConfigStore();
        significantFiguresPrecision = configStore.getIntValue("significant.numbers", 16);
	}

	/**
	 * The console font is registered before either StyledText asks the registry for outputFont.
	 * redColor is set only after defLargeStyledText exists, because it reads the editor's
	 * background.
	 */
	protected Control createContents(Composite parent) {
		KeyLogger.init();
		KeyLogger.setPasteRunnable(() -> doPaste());
		MouseLogger.init();
		initImages();
		getShell().setText(APP_NAME);
		FontRegistry fontRegistry = JFaceResources.getFontRegistry();
		registerConsoleFont(fontRegistry, parent.getDisplay());
		SashForm contentComposite = new SashForm(parent, SWT.VERTICAL);

		Composite expressionsComposite = createSection(contentComposite, "Math Text",
				"Section for mathematical expressions, like 10/3; sin(x), or definitions like a:10; f(x):x*x");
		defLargeStyledText = new StyledText(expressionsComposite,
				SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		defLargeStyledText.setMargins(5, 5, 5, 5);
		defLargeStyledText.setFont(fontRegistry.get("outputFont"));
		defLargeStyledText.setText("");
		defLargeStyledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		defLargeStyledText.addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent event) {
			    // Ctrl+A is handled on key release and selects the whole editor text.
			    if ((event.stateMask & SWT.CTRL) == SWT.CTRL && event.keyCode == 'a') {
            		defLargeStyledText.selectAll();
            		event.doit = false;
	            }
			}
			
			@Override
			public void keyPressed(KeyEvent event) {
				
			}
		});
		defLargeStyledText.addExtendedModifyListener(new ExtendedModifyListener() {

			@Override
			public void modifyText(ExtendedModifyEvent event) {
				// Recoloring, dirty tracking and re-evaluation run in this order on every
				// modification, so the results always follow the latest text.
				colorizeText();
				setDirtyLarge();
				updateSolution();
			}
		});
		Composite rightDefLargeComposite = createActionColumn(expressionsComposite);
		button(rightDefLargeComposite, btn -> btn.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Aborts when there are unsaved changes and the user declines to discard them.
				if (dirtyLarge && !discardDialog()) {
					return;
				}
				// Clearing filename makes the next Save ask for a new name.
				filename = null;
				defLargeStyledText.setText("");
				unsetDirtyLarge();
				updateSolution();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		}), SWT.PUSH, "new", "New Calculations");
		button(rightDefLargeComposite, btn -> btn.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (dirtyLarge && !discardDialog()) {
					return;
				}
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
				fd.setText("Image Files to Open");
				String[] filterExt = { "*.mik" };
				fd.setFilterExtensions(filterExt);
				ConfigStore configStore = AppConfig.getInstance().getConfigStore();
				String initialDir = configStore.getValue("last.input.dir", System.getProperty("user.home"));
				fd.setFilterPath(initialDir);
				// open returns null on cancel; otherwise only the path it returns is loaded, even
				// though the dialog allows multi-selection.
				String path = fd.open();
				if (path != null) {
					SMessage.withErrorStatus(() -> loadLarge(path));
					// The chosen file's directory becomes the starting folder of later Open and
					// Save dialogs.
					configStore.putValue("last.input.dir", new File(path).getParent());
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		}), SWT.PUSH, "folder", "Open File");
		button(rightDefLargeComposite, btn -> btn.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Only the first Save of an unnamed text prompts; cancelling that prompt leaves
				// filename null and saves nothing.
				if (filename == null) {
					filename = getSaveName();
				}
				if (filename == null) {
					return;
				}
				SMessage.withErrorStatus(() -> {
					// The whole editor text is written to the file. If writeString throws, the
					// status and dirty flag stay as they were, because the rest of the lambda is
					// skipped.
					Files.writeString(Paths.get(filename), defLargeStyledText.getText());
					setStatus("Saved to " + filename);
					unsetDirtyLarge();
				});
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		}), SWT.PUSH, "save", "Save Current File");
		button(rightDefLargeComposite, btn -> btn.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Unlike Save, Save As always prompts. filename changes only after writeString
				// succeeds, so a failed write keeps the old name.
				String newFilename = getSaveName();
				if (newFilename == null) {
					return;
				}
				SMessage.withErrorStatus(() -> {
					Files.writeString(Paths.get(newFilename), defLargeStyledText.getText());
					setStatus("Saved to " + newFilename);
					filename = newFilename;
					unsetDirtyLarge();
				});
				ConfigStore configStore = AppConfig.getInstance().getConfigStore();
				configStore.putValue("last.input.dir", new File(newFilename).getParent());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		}), SWT.PUSH, "saveAs", "Save As Another File");
		// The toggle state is read in prepareEvaluation, so flipping it only needs a new
		// evaluation to take effect.
		scientificButton = button(rightDefLargeComposite, btn -> btn
				.addSelectionListener(new SelectionListener() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						scheduleEvaluation();
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent event) {
					}
				}), SWT.TOGGLE, "scientific", "Allow Scientific Notation for Small or Large Results");
		Menu popupMenu = new Menu(rightDefLargeComposite);
		Button bn = button(rightDefLargeComposite, btn -> btn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Shows the popup just below the button: the bottom-left corner of the button's
				// bounds is converted from parent to display coordinates.
				Rectangle bounds = btn.getBounds();
				Point point = btn.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
				popupMenu.setLocation(point);
				popupMenu.setVisible(true);
			}
		}), SWT.PUSH, "menu", "Menu");
		doMenu(popupMenu, bn);
		createGoniometricModeControls(expressionsComposite);

		Composite resultComposite = createSection(contentComposite, "Results",
				"Results update automatically as you edit Math Text. Select and copy with Ctrl+C.");
		resultStyledText = new StyledText(resultComposite,
				SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		// The read-only result area takes the editor's background.
		resultStyledText.setBackground(defLargeStyledText.getBackground());
		resultStyledText.setMargins(5, 5, 5, 5);
		resultStyledText.setFont(fontRegistry.get("outputFont"));
		resultStyledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		resultStyledText.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
				if ((e.stateMask & SWT.CTRL) == SWT.CTRL && e.keyCode == 'a') {
					resultStyledText.selectAll();
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		Composite rightResultComposite = createActionColumn(resultComposite);
		// The stop button is created with a no-op consumer and gets its listener afterwards.
		stopButton = button(rightResultComposite, button -> {
		}, SWT.PUSH, "cancel", "Stop Evaluation");
		stopButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A null evaluation means nothing is pending. cancelEvaluation nulls it, so a
				// second click does nothing and leaves the status alone.
				if (evaluation != null) {
					cancelEvaluation();
					setStatus("Stopped");
				}
			}
		});

		// The drop target covers the whole shell. dragEnter offers COPY for file lists and refuses
		// every other data type.
		DropTarget dropTarget = new DropTarget(getShell(), DND.DROP_MOVE | DND.DROP_COPY);
		dropTarget.setTransfer(new Transfer[] { FileTransfer.getInstance() });
		dropTarget.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetEvent e) {
				if (FileTransfer.getInstance().isSupportedType(e.currentDataType)) {
					e.detail = DND.DROP_COPY;
				} else {
					e.detail = DND.DROP_NONE;
				}
			}

			@Override
			public void drop(DropTargetEvent e) {
				if (e.data instanceof String[] strs) {
					// Only the first dropped file is loaded, and unsaved changes are kept unless the
					// user agrees to discard them, as with Open.
					if (strs.length > 0 && (!dirtyLarge || discardDialog())) {
						SMessage.withErrorStatus(() -> loadLarge(strs[0]));
					}
				}
			}
		});
		
		if (initialFilename != null) {
			// Loading is deferred with asyncExec until after createContents returns.
			// initialFilename is cleared only when loadLarge does not throw.
			getShell().getDisplay().asyncExec(() -> SMessage.withErrorStatus(() -> {
				loadLarge(initialFilename);
				initialFilename = null;
			}));
		}

		// The sash gives Math Text 60 parts and Results 40 parts of the height.
		contentComposite.setWeights(new int[] { 60, 40 });

		Display current = Display.getCurrent();
		current.addFilter(SWT.KeyDown, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// This is a display-wide filter, so Ctrl+Space is caught whichever control has
				// focus. Setting doit to false keeps the keystroke from reaching the focused widget.
				if ((event.stateMask & SWT.CTRL) == SWT.CTRL && event.keyCode == SWT.SPACE) {
					event.doit = false;
					loadLibraries(libraryInfos -> {
						CompletionDialog completionDialog = new CompletionDialog(getShell(), libraryInfos,
								defLargeStyledText, FensarenGui.this);
						// The token just before the caret seeds the completion search. When that
						// token is empty, the dialog starts by searching descriptions instead.
						String prevToken = PrevTokenAnalyzer.prevToken(defLargeStyledText.getText(),
								defLargeStyledText.getCaretOffset());
						completionDialog.setInitialSearchString(prevToken);
						completionDialog.setInitialInDescription(prevToken.isEmpty());
						completionDialog.open();
					});
				}
			}
		});
		
		// A lighter red is used on dark backgrounds and pure red on light ones.
		redColor = ColorUtil.getColor(ThemeUtil.isDark(defLargeStyledText.getBackground()) ? "#FA9890" : "#FF0000");
		
		// Libraries are indexed at startup through the debouncer, and the status line announces
		// completion when the callback runs.
		loadLibraries(libraries -> setStatus("Indexed. Press ctrl+space for completion"));

		return contentComposite;
	}

	/**
	 * Runs from the KeyLogger paste hook. StyledText.insert replaces the selection with the
	 * clipboard text, and the caret is then moved past the inserted text. Empty clipboard text
	 * does nothing, and any exception is ignored.
	 */
	private void doPaste() {
		Display display = Display.getDefault();
		Clipboard cb = new Clipboard(display);
		TextTransfer transfer = TextTransfer.getInstance();
		try {
		    String data = (String) cb.getContents(transfer);
		    if (data == null) {
		    	return;
		    }
		    defLargeStyledText.insert(data);
		    defLargeStyledText.setCaretOffset(defLargeStyledText.getCaretOffset() + data.length());
		}
		catch (Exception e) {
		}
		finally {
			cb.dispose();
		}
	}

	/**
	 * Tries platform-specific monospace families in order and registers the first one that has a
	 * scalable font installed, at 11 points. For example, on win32 without Consolas it tries
	 * Cascadia Mono next. If none match, the JFace text font is used.
	 */
	private static void registerConsoleFont(FontRegistry fonts, Display display) {
		String[] candidates = switch (SWT.getPlatform()) {
		case "win32" -> new String[] { "Consolas", "Cascadia Mono", "Courier New" };
		case "cocoa" -> new String[] { "Menlo", "Monaco", "Courier" };
		default -> new String[] { "DejaVu Sans Mono", "Liberation Mono", "Noto Sans Mono", "Monospace" };
		};
		for (String family : candidates) {
			if (display.getFontList(family, true).length > 0) {
				fonts.put("outputFont", new FontData[] { new FontData(family, 11, SWT.NORMAL) });
				return;
			}
		}
		fonts.put("outputFont", JFaceResources.getTextFont().getFontData());
	}

	/**
	 * Creates a section: bold header + tooltip at the top, content and
	 * action column below (two columns, see {@link #createActionColumn}).
	 */
	private static Composite createSection(Composite parent, String title, String tooltip) {
		// The heading spans both grid columns, so the content widget added next fills column one
		// and the action column fills column two.
		Composite section = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 8;
		layout.marginHeight = 8;
		layout.horizontalSpacing = 8;
		layout.verticalSpacing = 6;
		section.setLayout(layout);
		Label heading = new Label(section, SWT.NONE);
		heading.setText(title);
		heading.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		heading.setToolTipText(tooltip);
		heading.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return section;
	}

	/** Vertical action column aligned to the right and top of its cell. */
	private static Composite createActionColumn(Composite parent) {
		Composite column = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 5;
		column.setLayout(layout);
		// The column grabs no space, so the text widget beside it takes all spare width.
		column.setLayoutData(new GridData(SWT.END, SWT.TOP, false, false));
		return column;
	}

	private void createGoniometricModeControls(Composite parent) {
		Composite controls = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		controls.setLayout(layout);
		controls.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// One radio per GoniometricMode value; RAD is labeled Rad and any other value Deg, and the
		// one equal to the current mode starts selected.
		for (GoniometricMode mode : GoniometricMode.values()) {
			Button button = new Button(controls, SWT.RADIO);
			button.setText(mode == GoniometricMode.RAD ? "Rad" : "Deg");
			button.setSelection(mode == goniometricMode);
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// SWT also fires selection for the radio being deselected, so only the newly
					// selected button updates the mode.
					if (button.getSelection()) {
						goniometricMode = mode;
						scheduleEvaluation();
					}
				}
			});
		}
	}
	
    /**
     * Rescans the whole text and replaces every style range, which also wipes any earlier error
     * underline.
     */
    private void colorizeText() {
        List<StyleRange> ranges = StyleRangesScanner.getStyleRanges(defLargeStyledText.getText(),
				ThemeUtil.isDark(defLargeStyledText.getBackground()));
        defLargeStyledText.replaceStyleRanges(0, defLargeStyledText.getText().length(), ranges.toArray(new StyleRange[ranges.size()]));
    }

	private void doMenu(Menu popupMenu, Button bn) {
		MenuItem settingsItem = new MenuItem(popupMenu, SWT.CASCADE);
		settingsItem.setText("Settings");
		settingsItem.setImage(ImageUtil.get("configure"));
		// After the Settings dialog's open returns, precision is reloaded from the config store
		// and the results are recomputed with it.
		applyMenuAction(settingsItem, () -> {
			new SettingsDialog(getShell()).open();
			ConfigStore configStore = AppConfig.getInstance().getConfigStore();
			significantFiguresPrecision = configStore.getIntValue("significant.numbers", 16);
			scheduleEvaluation();
		});
		MenuItem aboutItem = new MenuItem(popupMenu, SWT.NONE);
		aboutItem.setText("About");
		applyMenuAction(aboutItem, () -> new AboutDialog(getShell()).open());
		aboutItem.setImage(ImageUtil.get("help"));
		MenuItem funcsItem = new MenuItem(popupMenu, SWT.NONE);
		funcsItem.setText("Functions and Constants");
		funcsItem.setImage(ImageUtil.get("functions"));
		// The functions dialog opens only after libraries are loaded through the debouncer; any
		// failure while opening it goes to the status line.
		applyMenuAction(funcsItem, () -> loadLibraries(libraryInfos -> {
			try {
				new FuncsDialog(getShell(), libraryInfos).open();
			} catch (Exception e) {
				setStatus(ExceptionFensarenMessage.getCombinedMessage(e));
			}
		}));
		bn.setMenu(popupMenu);
		defLargeStyledText.setFocus();
	}

	private void applyMenuAction(MenuItem item, Runnable runnable) {
		item.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				runnable.run();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});
	}

	/**
	 * FileDialog.open returns null on cancel, which callers treat as "do not save".
	 */
	protected String getSaveName() {
		FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
		fileDialog.setFilterExtensions(new String[] { "*.mik" });
		String initialDir = AppConfig.getInstance().getConfigStore().getValue("last.input.dir",
				System.getProperty("user.home"));
		fileDialog.setFilterPath(initialDir);
		return fileDialog.open();
	}

	/**
	 * The consumer runs before the image and tooltip are set, so it sees a bare button. Each size
	 * hint is the target minus the trim: computeSize(38, 32) returning 44 wide gives widthHint 38
	 * - (44 - 38) = 32. The result is clamped at 0.
	 */
	public static Button button(Composite parent, Consumer<Button> consumer, int style, String image,
			String toolTip) {
		Button button = new Button(parent, style | SWT.FLAT);
		consumer.accept(button);
		button.setImage(ImageUtil.get(image));
		button.setToolTipText(toolTip);
		Point hintedSize = button.computeSize(38, 32);
		GridData data = new GridData(SWT.CENTER, SWT.TOP, false, false);
		data.widthHint = Math.max(0, 38 - (hintedSize.x - 38));
		data.heightHint = Math.max(0, 32 - (hintedSize.y - 32));
		button.setLayoutData(data);
		return button;
	}

	/**
	 * Only catches exceptions thrown while preparing or queuing the task, not ones raised later by
	 * the running evaluation. Parse and evaluate errors show just their innermost message;
	 * anything else shows the combined chain.
	 */
	public void updateSolution() {
		try {
			scheduleEvaluation();
		} catch (Exception e) {
			resultStyledText.setText("");
			if (ExceptionFensarenMessage.isException(e, ParseExpressionException.class)
					|| ExceptionFensarenMessage.isException(e, EvaluateException.class)) {
				setStatus(ExceptionFensarenMessage.getInnermostMessage(e));
			} else {
				setStatus(ExceptionFensarenMessage.getCombinedMessage(e));
			}
		}
	}

	private SourcesEvaluator createSourcesEvaluator() {
		SourcesEvaluator filesEvaluator = new SourcesEvaluator(PathsUtil.getAppDir(FensarenGui.class), ConfigUtil.getJar());
		filesEvaluator.setExtLibDir("ext-lib");
		return filesEvaluator;
	}

	/**
	 * prepareEvaluation cancels the previous task, so only the newest text is evaluated.
	 */
	private void scheduleEvaluation() {
		ExpressionEvaluation task = prepareEvaluation();
		debouncer.addTask(task::evaluate);
	}

	/**
	 * Also goes through prepareEvaluation, so requesting libraries (Ctrl+Space, the Functions
	 * menu) cancels any pending evaluation.
	 */
	private void loadLibraries(Consumer<List<SuppliersLibrary>> onLoaded) {
		ExpressionEvaluation task = prepareEvaluation();
		debouncer.addTask(() -> task.loadLibraries(onLoaded));
	}

	private ExpressionEvaluation prepareEvaluation() {
		cancelEvaluation();
		Display display = getShell().getDisplay();
		// Text, config, precision and the scientific toggle are captured now, so later edits need
		// a new task rather than changing this one.
		evaluation = new ExpressionEvaluation(this, sourcesEvaluator,
				defLargeStyledText.getText(),
				createConfig(),
				significantFiguresPrecision, scientificButton.getSelection(),
				update -> {
					// The display may be gone when background work finishes, and the shell may
					// close before the queued runnable runs, so both are checked.
					if (!display.isDisposed()) {
						display.asyncExec(() -> {
							if (getShell() != null && !getShell().isDisposed()) {
								update.run();
							}
						});
					}
				});
		return evaluation;
	}

	private void cancelEvaluation() {
		if (evaluation != null) {
			evaluation.cancel();
			evaluation = null;
		}
	}

	@Override
	public boolean close() {
		// The discard dialog appears when the text is dirty (dirty text is never blank);
		// returning false keeps the window open. Otherwise the pending task is cancelled, the
		// debouncer shut down and temp dirs cleaned before the shell closes.
		if (dirtyLarge && !discardDialog()) {
			return false;
		}
		cancelEvaluation();
		debouncer.shutdown();
		ClassNamesUtil.cleanTmpDirs();
		LOGGER.info("disposed resources");

		return super.close();
	}

	protected void initializeBounds() {
		ConfigStore configStore = AppConfig.getInstance().getConfigStore();
		// Defaults are 600 by 700 when nothing is stored. Each resize stores the shell size,
		// which is read back here on the next start.
		int width = configStore.getIntValue("window.width", 600);
		int height = configStore.getIntValue("window.height", 700);
		getShell().setSize(width, height);
		getShell().setMinimumSize(340, 440);
		getShell().addListener(SWT.Resize, new Listener() {

			@Override
			public void handleEvent(Event e) {
				Rectangle rect = getShell().getBounds();
				configStore.putIntValue("window.width", rect.width);
				configStore.putIntValue("window.height", rect.height);
			}
		});
	}

	@Override
	protected StatusLineManager createStatusLineManager() {
		StatusLineManager slm = super.createStatusLineManager();
		// Registering the manager lets StatusUtil report to this window's status line.
		StatusUtil.setStatusLineManager(slm);
		return slm;
	}

	private boolean discardDialog() {
		MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.YES | SWT.NO);
		messageBox.setText("Unsaved changes");
		messageBox.setMessage("You have unsaved changes.\nDo you want to discard the changes?");
		// Only a Yes answer returns true and allows the discard.
		return messageBox.open() == SWT.YES;
	}

	@Override
	public void clearResults() {
		// Recoloring rebuilds every style range, which removes any previous error underline before
		// new results arrive.
		colorizeText();
		resultStyledText.setText("");
	}

	@Override
	public void markError(int offset, int length) {
		// Nothing can be underlined in empty text.
		if (defLargeStyledText.getCharCount() == 0) {
			return;
		}
		// A zero-length error, or one at or past the end, is moved back onto the last visible
		// character. For example, in "1+\n" (3 chars) an error at offset 3 with length 0 becomes
		// offset 2. That character is a newline, so it steps back to 1 and underlines '+'.
		if (length == 0 || offset >= defLargeStyledText.getCharCount()) {
			offset--;
			length = 1;
			if (offset >= defLargeStyledText.getCharCount()) {
				offset = defLargeStyledText.getCharCount() - 1;
			}
			while (offset > 0 && Character.isWhitespace(defLargeStyledText.getText().charAt(offset))) {
				offset--;
			}
		}
		List<StyleRange> ranges = StyleRangesScanner.getStyleRanges(defLargeStyledText.getText(),
				ThemeUtil.isDark(defLargeStyledText.getBackground()));
		// Existing syntax ranges overlapping the error span are removed first, so the red squiggle
		// range can be inserted without overlap.
		StyleRangeUtil.removeOverlapingStyleRanges(ranges, offset, length);
		StyleRange styleRange = new StyleRange(offset, length, redColor, null, SWT.NORMAL);
		styleRange.underline = true;
		styleRange.underlineStyle = SWT.UNDERLINE_ERROR;
		StyleRangeUtil.insertStyleRange(ranges, styleRange);
		// Any exception from applying the ranges is ignored, leaving the previous styling in
		// place.
		try {
			defLargeStyledText.replaceStyleRanges(0, defLargeStyledText.getText().length(), ranges.toArray(new StyleRange[ranges.size()]));
		}
		catch (Exception e) {
		}
	}
	
	@Override
	public void appendResult(String value) {
		// The platform line separator goes only between entries, never before the first one.
		if (resultStyledText.getCharCount() > 0) {
			resultStyledText.append(System.lineSeparator());
		}
		resultStyledText.append(value);
	}
	
	public static Composite createGridCompositeIntoGridComposite(Composite parentComposite, int columns, Consumer<GridData> gdConsumer, boolean equidistant) {
		Composite panelComposite = new Composite(parentComposite, SWT.NONE);
		GridLayout gridLayout = new GridLayout(columns, equidistant);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		panelComposite.setLayout(gridLayout);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = SWT.FILL;
		gridData.horizontalAlignment = SWT.FILL;
		// The consumer runs after the fill-and-grab defaults are set and before they are applied,
		// so it can override any of them.
		gdConsumer.accept(gridData);
		panelComposite.setLayoutData(gridData);
		return panelComposite;
	}

	private void initImages() {
		// Each logical key is paired with a name; the keys are the ones passed to button() and
		// ImageUtil.get in this class.
		AppIcons.put("folder", "open");
		AppIcons.put("new", "new");
		AppIcons.put("save", "save");
		AppIcons.put("saveAs", "save-as");
		AppIcons.put("configure", "settings");
		AppIcons.put("help", "info");
		AppIcons.put("cancel", "stop");
		AppIcons.put("menu", "menu");
		AppIcons.put("scientific", "scientific");
		AppIcons.put("functions", "functions");
	}

    private void loadLarge(String finalPath) throws IOException {
        // If reading fails, the exception propagates before anything in the window changes.
        String string = Files.readString(Paths.get(finalPath));
        defLargeStyledText.setText(string);
        updateSolution();
        getShell().setText(finalPath);
        // dirtyLarge and filename are set after setText and updateSolution, so the final state is
        // clean, named and titled with the path.
        dirtyLarge = false;
        filename = finalPath;
    }

    private void setDirtyLarge() {
        // Blank text never counts as unsaved, so New or deleting everything removes the asterisk
        // from the title.
        if (defLargeStyledText.getText().isBlank()) {
        	dirtyLarge = false;
        	getShell().setText(APP_NAME);
        	return;
        }
        dirtyLarge = true;
        getShell().setText(APP_NAME + " *");
    }

    private void unsetDirtyLarge() {
        dirtyLarge = false;
        // With no file name the title becomes an empty string rather than APP_NAME.
        getShell().setText(filename != null ? filename : "");
    }

    /** Opens the window, with the .mik file given as the first argument loaded. */
    public static void main(String[] args) {
        Display display = new Display();
        FensarenGui gui = new FensarenGui();
        if (args.length > 0) {
            gui.setInitialFilename(args[0]);
        }
        gui.setBlockOnOpen(true);
        gui.open();
        display.dispose();
    }

    public void setInitialFilename(String initialFilename) {
        this.initialFilename = initialFilename;
    }

	private Config createConfig() {
		ConfigStore configStore = AppConfig.getInstance().getConfigStore();
		// Metric prefixes default to off when the config store has no metric.prefixes value.
		return new Config()
				.withGoniometricMode(goniometricMode)
				.withDefaultMetricPrefixes(configStore.getBoolValue("metric.prefixes", false));
	}
}
