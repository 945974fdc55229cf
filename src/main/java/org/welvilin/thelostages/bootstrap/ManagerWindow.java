/*
 * Builds and runs a Swing window that lists the mods and optional resource packs the game needs,
 * watches a download folder for their files, and installs verified files on a background thread.
 * showAndWait prepares fonts, theme and logo on the calling thread, builds the window on the event
 * thread through invokeAndWait, then blocks on a latch until close releases it. Each Row keeps
 * per-dependency state (done, failed, installing, source) that folder scans and install jobs
 * update. updateCompletion recomputes the counts and summary from that state, then calls
 * updateControls to enable buttons. One worker thread runs installs, page opening, pack checks and
 * desktop actions in submission order, and posts its Swing updates back with invokeLater.
 */
package org.welvilin.thelostages.bootstrap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.DefaultCaret;

import net.minecraftforge.forgespi.locating.IModFile;

final class ManagerWindow {
  private static final String REQUIRED = "Install All Required Mods";
  private static final String EVERYTHING =
      "Install All Required Mods and Optional Resource Packs";
  private static final String INSTRUCTIONS =
      "Open the required download pages on CurseForge and download the files. "
          + "The Lost Ages will detect and verify them before installation.";
  private static final String OPTIONAL =
      "These resource packs were included in earlier versions of "
          + "Create - Forge Frontier. Install either or both if you want.";
  private static final String RESTART =
      "After installation finishes, click Close Minecraft, then launch the game "
          + "again to load the newly installed mods/resource packs.";
  private static final String SUCCESS = "Required mods installed successfully.";
  private static final String SUCCESS_RESTART = "Click Close Minecraft, then launch the game again to load the newly installed mods/resource packs.";
  private static final String REQUIRED_TIP = "The version of this mod required by The Lost Ages 1.0.0.";
  private static final String DETECTED_TIP =
      "The version currently installed in this Minecraft instance.";
  private static final String CONFLICT_TIP =
      "An incompatible version is installed. It must be replaced with the required version.";
  private static final String PACK_TIP =
      "OpenLoader will automatically enable installed resource packs when Minecraft restarts.";
  private static final String VERIFIED_TIP =
      "Downloaded files are checked before installation.";

  /**
   * Starting faces, used until loadFonts replaces both. loadFont also falls back to these Dialog
   * settings when a packaged face cannot be read.
   */
  private static Font regular = new Font("Dialog", Font.PLAIN, 13);
  private static Font semibold = new Font("Dialog", Font.BOLD, 13);

  private final Path game, mods;
  private final Theme theme;
  /**
   * Paints through a copy of the Graphics with text antialiasing on, so the hint covers every
   * child. Disposing the copy keeps the hint off the caller's Graphics.
   */
  private final JPanel content = new JPanel(new BorderLayout(0, 10)) {
    @Override
    public void paint(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create();
      try {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        super.paint(g);
      } finally {
        g.dispose();
      }
    }
  };
  /**
   * Holds this text until the first folder scan reaches startMonitoring's callback.
   */
  private final JTextArea watched = text("Finding download folder…", 2);
  private final JLabel counts = new JLabel(" ");
  private final JLabel summary = new JLabel(" ");
  private final JTextArea restart = text(RESTART, 2);
  /**
   * A single thread, so installs, page batches, pack checks and folder opening never overlap. A
   * page batch queued during an install waits until the install finishes.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(r,
      "Lost Ages dependency installer"));
  /**
   * Counted down exactly once, by close; showAndWait waits on it.
   */
  private final CountDownLatch closed = new CountDownLatch(1);
  private JFrame frame;
  private JScrollPane scroll;
  /**
   * -1 means the shared tooltip delay is not overridden; otherwise it holds the delay to restore.
   */
  private int previousTooltipDelay = -1;
  /**
   * Required rows come first in catalog order, then pack rows; the constructor places them on
   * screen in a different order.
   */
  private final List<Row> entries = new ArrayList<>();
  private final List<JButton> bulkButtons = new ArrayList<>();
  private final List<IModFile> discovered;
  private final BufferedImage logo;
  /**
   * busy covers a running installJobs batch; disposed lets callbacks that arrive after close do
   * nothing; openingPages stops overlapping page batches.
   */
  private boolean busy, disposed, openingPages;
  private JButton requiredInstall, allInstall, retry, openRequired, openEverything;
  /**
   * Created lazily by startMonitoring and null until then.
   */
  private Installation.Downloads downloads;
  private Path watchedFolder;

  /**
   * Blocks the caller until the window closes. Fonts and the Windows appearance are read before
   * switching to the event thread, because windowsDarkMode can wait up to two seconds on a child
   * process. A missing logo is only logged, and the window opens without it.
   */
  static void showAndWait(Path game, Path mods, List<LostAgesDependencyLocator.Problem> problems,
      List<Dependency> catalog, List<IModFile> discovered) {
    loadFonts();
    Boolean dark = windowsDarkMode();
    BufferedImage logo = null;
    try {
      logo = loadLogo();
    } catch (IOException e) {
      log(System.Logger.Level.WARNING, "Could not load The Lost Ages logo", e);
    }
    // An effectively final copy the lambda can capture, since logo is assigned inside the try.
    BufferedImage image = logo;
    try {
      // A one-element array carries the instance out of the event-thread lambda.
      ManagerWindow[] holder = new ManagerWindow[1];
      SwingUtilities.invokeAndWait(() -> {
        holder[0] = new ManagerWindow(game, mods, problems, catalog, discovered, appearance(dark), image);
        holder[0].open();
      });
      // Waits on the calling thread, outside invokeAndWait; waiting on the event thread would stop
      // the window from ever handling input.
      holder[0].closed.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Dependency installer interrupted. See " +
          ".thelostages/missing-dependencies.txt", e);
    } catch (InvocationTargetException e) {
      // Whatever the constructor or open threw arrives wrapped; its cause is passed on.
      throw new IllegalStateException("Cannot open dependency installer. See " +
          ".thelostages/missing-dependencies.txt", e.getCause());
    }
  }

  /**
   * Runs on the event thread and builds the whole component tree. It ends by setting the counts
   * and button states before any folder scan arrives.
   */
  private ManagerWindow(Path game, Path mods, List<LostAgesDependencyLocator.Problem> problems,
      List<Dependency> catalog, List<IModFile> discovered, Theme theme, BufferedImage logo) {
    this.game = game;
    this.mods = mods;
    this.discovered = discovered;
    this.theme = theme;
    this.logo = logo;
    // Sets every UIManager key ending in .font to the regular face at 13, so components created
    // afterwards use it by default. This changes global Swing defaults, not only this window's.
    for (Object key : Collections.list(UIManager.getDefaults().keys()))
      if (key instanceof String name && name.endsWith(".font"))
        UIManager.put(key, font(false, 13, ""));
    content.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
    content.setBackground(theme.background());

    JPanel header = vertical();
    JPanel branding = new JPanel(new BorderLayout(12, 0));
    branding.setOpaque(false);
    branding.setAlignmentX(Component.LEFT_ALIGNMENT);
    if (logo != null) {
      // The header shows a 96x96 scaled copy; the frame icon gets the full image.
      JLabel image = new JLabel(new ImageIcon(logo.getScaledInstance(96, 96, Image.SCALE_SMOOTH)));
      image.getAccessibleContext().setAccessibleName("The Lost Ages logo");
      branding.add(image, BorderLayout.WEST);
    }
    JPanel title = vertical();
    title.add(label("The Lost Ages", 24, true, theme.text()));
    title.add(label("Dependency Installer", 14, false, theme.muted()));
    title.add(Box.createVerticalStrut(10));
    title.add(label("The Lost Ages requires the following mods.", 15, true, theme.text()));
    branding.add(title, BorderLayout.CENTER);
    header.add(branding);
    header.add(Box.createVerticalStrut(8));
    JTextArea instructions = text(INSTRUCTIONS, 2);
    instructions.setForeground(theme.text());
    header.add(instructions);
    JPanel location = new JPanel(new BorderLayout(8, 0));
    location.setOpaque(false);
    location.setAlignmentX(Component.LEFT_ALIGNMENT);
    JButton choose = button("Choose Download Folder", this::chooseDownloadFolder);
    mnemonic(choose, KeyEvent.VK_L);
    location.add(choose, BorderLayout.WEST);
    watched.setForeground(theme.muted());
    watched.setWrapStyleWord(false);
    location.add(watched, BorderLayout.CENTER);
    header.add(Box.createVerticalStrut(6));
    header.add(location);
    content.add(header, BorderLayout.NORTH);

    DependencyList rows = new DependencyList();
    rows.setBackground(theme.background());
    rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
    // First pass: required rows only. Each row is paired with the first problem whose dependency
    // id matches, or with null, which Row treats as already installed.
    for (Dependency dep : catalog)
      if (!dep.pack())
        entries.add(new Row(dep, problems.stream().filter(p -> p.dependency().id().equals(dep.id())).findFirst().orElse(null)));
    // Snapshot taken before packs are appended to entries, so the required rows can be added to
    // the panel after the pack section.
    List<Row> requiredRows = List.copyOf(entries);
    JPanel optionalTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    optionalTitle.setOpaque(false);
    optionalTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
    optionalTitle.add(section("Optional Resource Packs"));
    JLabel info = label("  ⓘ", 14, false, theme.muted());
    info.setToolTipText(PACK_TIP);
    info.getAccessibleContext().setAccessibleName("Optional resource packs information");
    optionalTitle.add(info);
    // Pins the maximum height to the preferred height so the vertical BoxLayout does not stretch
    // the title row.
    optionalTitle.setMaximumSize(new Dimension(Integer.MAX_VALUE, optionalTitle.getPreferredSize().height));
    rows.add(optionalTitle);
    JTextArea optional = text(OPTIONAL, 2);
    optional.setForeground(theme.muted());
    rows.add(optional);
    // Pack rows go into entries and onto the panel together, so on screen the packs appear above
    // the required mods.
    for (Dependency dep : catalog)
      if (dep.pack()) {
        Row row = new Row(dep, null);
        entries.add(row);
        rows.add(row);
      }
    rows.add(section("Required Mods"));
    requiredRows.forEach(rows::add);
    // Glue takes the spare height, because each Row caps its own maximum height.
    rows.add(Box.createVerticalGlue());
    scroll = new JScrollPane(rows, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scroll.setBorder(BorderFactory.createLineBorder(theme.border()));
    // Matches DependencyList's 24-pixel unit increment.
    scroll.getVerticalScrollBar().setUnitIncrement(24);
    scroll.getVerticalScrollBar().setUI(new BasicScrollBarUI() {
      @Override
      protected void paintTrack(Graphics g, JComponent c, Rectangle bounds) {
        g.setColor(theme.background());
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
      }

      @Override
      protected void paintThumb(Graphics g, JComponent c, Rectangle bounds) {
        g.setColor(isThumbRollover() ? theme.muted() : theme.border());
        g.fillRoundRect(bounds.x + 3, bounds.y + 2, Math.max(4, bounds.width - 6),
            Math.max(4, bounds.height - 4), 6, 6);
      }
    });
    scroll.getViewport().setBackground(theme.background());
    content.add(scroll, BorderLayout.CENTER);

    JPanel footer = vertical();
    counts.setForeground(theme.muted());
    footer.add(counts);
    // Four rows for the four bulk buttons. open focuses bulkButtons index 0, so openRequired must
    // be added first.
    JPanel primary = new JPanel(new GridLayout(4, 1, 0, 3));
    primary.setOpaque(false);
    primary.setAlignmentX(Component.LEFT_ALIGNMENT);
    openRequired = addBulk(primary, "Open Required Mods on CurseForge", KeyEvent.VK_D,
        () -> openPages(false));
    openEverything = addBulk(primary, "Open Required Mods and Optional Resource Packs on CurseForge",
        KeyEvent.VK_P, () -> openPages(true));
    requiredInstall = addBulk(primary, REQUIRED, KeyEvent.VK_R, () -> run(selectRows(false)));
    allInstall = addBulk(primary, EVERYTHING, KeyEvent.VK_A, () -> run(selectRows(true)));
    footer.add(primary);
    footer.add(Box.createVerticalStrut(7));
    summary.setFont(font(true, 13, SUCCESS));
    summary.setForeground(theme.success());
    footer.add(summary);
    restart.setForeground(theme.text());
    footer.add(restart);
    footer.add(Box.createVerticalStrut(7));
    JPanel controls = new JPanel(new BorderLayout(8, 0));
    controls.setOpaque(false);
    controls.setAlignmentX(Component.LEFT_ALIGNMENT);
    JPanel secondary = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    secondary.setOpaque(false);
    // Reruns failed pack rows only. A failed required row stays not done, so either install button
    // selects it again.
    retry = addBulk(secondary, "Retry Failed", KeyEvent.VK_F,
        () -> run(entries.stream().filter(r -> r.failed && r.dep.pack()).toList()));
    secondary.add(Box.createHorizontalStrut(6));
    // Runs on the worker so the desktop call cannot block the event thread; an exception becomes a
    // dialog.
    JButton folder = button("Open Mods Folder", () -> desktop(() -> {
      Files.createDirectories(mods);
      Desktop.getDesktop().open(mods.toFile());
    }));
    mnemonic(folder, KeyEvent.VK_O);
    secondary.add(folder);
    controls.add(secondary, BorderLayout.WEST);
    JButton close = button("Close Minecraft", this::close);
    mnemonic(close, KeyEvent.VK_C);
    close.setFont(font(true, 13, close.getText()));
    controls.add(close, BorderLayout.EAST);
    footer.add(controls);
    content.add(footer, BorderLayout.SOUTH);
    // This first call also covers the case where every required mod was already present.
    updateCompletion();
  }

  /**
   * Sizes the frame to 780x680, shrunk to the usable screen minus a 24 px margin. Example: a
   * 1366x768 screen with a 40 px bottom taskbar gives min(780, 1342) by min(680, 704), which is
   * 780x680. The minimum size is capped at the chosen size so it never exceeds it.
   */
  private void open() {
    frame = new JFrame("The Lost Ages: Dependency Installer");
    // Window closing is routed through close, which can refuse while an install runs and is the
    // only place the latch is released.
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        close();
      }
    });
    if (logo != null)
      frame.setIconImage(logo);
    frame.setContentPane(content);
    Rectangle screen = frame.getGraphicsConfiguration().getBounds();
    Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(frame.getGraphicsConfiguration());
    int width = Math.min(780, screen.width - insets.left - insets.right - 24);
    int height = Math.min(680, screen.height - insets.top - insets.bottom - 24);
    frame.setSize(width, height);
    frame.setMinimumSize(new Dimension(Math.min(640, width), Math.min(520, height)));
    tooltipTiming(true);
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
    // Monitoring starts only after the window is visible.
    startMonitoring();
    // Deferred so focus and scroll position are set after the frame is shown. The isDisplayable
    // check skips this if close already disposed the frame.
    SwingUtilities.invokeLater(() -> {
      if (frame.isDisplayable()) {
        bulkButtons.get(0).requestFocusInWindow();
        scroll.getViewport().setViewPosition(new Point(0, 0));
      }
    });
  }

  /**
   * Rows not yet done, in entries order. Packs are included only when asked for.
   */
  private List<Row> selectRows(boolean includePacks) {
    return entries.stream().filter(r -> !r.done && (includePacks || !r.dep.pack())).toList();
  }

  private JButton addBulk(JPanel panel, String text, int mnemonic, Runnable action) {
    JButton button = button(text, action);
    mnemonic(button, mnemonic);
    panel.add(button);
    bulkButtons.add(button);
    return button;
  }

  /**
   * One per dependency. done means present or installed; source is the file path from the latest
   * scan, or null; installing and failed track the current attempt. Only pack rows get an Install
   * button.
   */
  private final class Row extends JPanel {
    final Dependency dep;
    final LostAgesDependencyLocator.Problem problem;
    final JTextArea status = text("", 1);
    JTextArea detected;
    final JProgressBar progress = new JProgressBar();
    final JButton install;
    boolean done, failed, installing;
    Path source;

    Row(Dependency dep, LostAgesDependencyLocator.Problem problem) {
      super(new BorderLayout(10, 0));
      this.dep = dep;
      this.problem = problem;
      setBackground(theme.panel());
      setAlignmentX(Component.LEFT_ALIGNMENT);
      setBorder(BorderFactory.createCompoundBorder(
          BorderFactory.createMatteBorder(0, 0, 1, 0, theme.border()),
          BorderFactory.createEmptyBorder(8, 10, 8, 10)));
      JPanel details = vertical();
      JLabel name = label(dep.name(), 14, true, theme.text());
      details.add(name);
      if (!dep.pack()) {
        JLabel required = label("Required: " + dep.range(), 12, false, theme.muted());
        required.setToolTipText(REQUIRED_TIP);
        details.add(required);
        // With no reported problem, searches the discovered mod files for the first mod with this
        // id and shows its version, or "Missing". Otherwise it shows the problem's detected value.
        detected = text("Detected: " + (problem == null
            ? discovered.stream().map(IModFile::getModFileInfo).filter(Objects::nonNull)
                .flatMap(info -> info.getMods().stream())
                .filter(mod -> dep.id().equals(mod.getModId())).map(mod -> mod.getVersion().toString())
                .findFirst().orElse("Missing")
            : problem.detected()), 1);
        detected.setForeground(theme.muted());
        detected.setToolTipText(DETECTED_TIP);
        details.add(detected);
        // A problem with installed files means a conflicting copy is present. That gives the
        // conflict tooltips and the warning color below.
        if (problem != null && !problem.installed().isEmpty()) {
          name.setToolTipText(CONFLICT_TIP);
          status.setToolTipText(CONFLICT_TIP);
        }
      }
      status.setForeground(problem != null && !problem.installed().isEmpty() ? theme.warning() : theme.muted());
      // Required rows without a problem start done. Pack rows start not done until the background
      // check below finds them.
      done = !dep.pack() && problem == null;
      status.setText(done ? "Already installed" : "Not downloaded");
      details.add(status);
      progress.setUI(new BasicProgressBarUI());
      progress.setForeground(theme.accent());
      progress.setBackground(theme.border());
      progress.setBorderPainted(false);
      // Width 0 lets the layout decide the width; the bar is 6 px tall.
      progress.setPreferredSize(new Dimension(0, 6));
      progress.setVisible(false);
      progress.setToolTipText(VERIFIED_TIP);
      details.add(progress);
      add(details, BorderLayout.CENTER);

      // Pack rows stack two buttons, Install and the download page; required rows have one.
      JPanel actions = new JPanel(new GridLayout(dep.pack() ? 2 : 1, 1, 0, 4));
      actions.setOpaque(false);
      install = dep.pack() ? button("Install", () -> run(List.of(this))) : null;
      if (install != null) {
        // Stays disabled until updateControls sees a source for this row.
        install.setEnabled(false);
        actions.add(install);
      }
      actions.add(button("Official Download Page", () -> requestPages(List.of(dep))));
      add(actions, BorderLayout.EAST);
      // Checks the resourcepacks folder on the worker and marks the row done on the event thread.
      // An IOException is logged at DEBUG, and the row stays "Not downloaded".
      if (dep.pack())
        worker.submit(() -> {
          try {
            if (Installation.installedPack(game.resolve("resourcepacks"), dep).isPresent())
              SwingUtilities.invokeLater(() -> {
                done = true;
                status.setText("Already installed");
                status.setForeground(theme.success());
                updateCompletion();
              });
          } catch (IOException e) {
            log(System.Logger.Level.DEBUG, "Could not inspect installed resource packs", e);
          }
        });
    }

    @Override
    public Dimension getMaximumSize() {
      return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    /**
     * source is updated on every scan, even when the status text is kept, so a later install uses
     * the newest file found. An "Invalid file" status shows in the error color; other found files
     * show in the success color.
     */
    void detected(Installation.Found found) {
      source = found == null ? null : found.file();
      // Keep installation progress and failure messages visible
      if (done || installing || failed)
        return;
      status.setText(found == null ? "Not downloaded" : found.status());
      status.setForeground(found != null && "Invalid file".equals(found.status()) ? theme.error()
          : source != null ? theme.success() : theme.muted());
    }

    /**
     * Clears failed and shrinks status back to one line, because a previous failure may have made
     * it up to 8 lines.
     */
    void copying() {
      installing = true;
      failed = false;
      status.setRows(1);
      status.setText("Installing…");
      status.setForeground(theme.accent());
      status.setToolTipText(VERIFIED_TIP);
      progress.setVisible(true);
      progress.setIndeterminate(true);
      revalidate();
    }

    /**
     * version is null for packs, so their Detected line stays as it was. updateCompletion
     * refreshes the counts and buttons.
     */
    void installed(String version) {
      if (detected != null && version != null)
        detected.setText("Detected: " + version);
      done = true;
      installing = false;
      failed = false;
      progress.setIndeterminate(false);
      progress.setValue(100);
      status.setText("Installed");
      status.setForeground(theme.success());
      status.setToolTipText(VERIFIED_TIP);
      updateCompletion();
      revalidate();
    }

    void failed(Exception error) {
      log(System.Logger.Level.WARNING, "Could not install " + dep.name(), error);
      failed = true;
      installing = false;
      progress.setIndeterminate(false);
      progress.setVisible(false);
      // Computes ceil(length / 55) lines, clamped to 3..8. Example: a 200-character message gives
      // 254 / 55 = 4 lines. A null message is measured as "null" and gets 3.
      status.setRows(Math.max(3, Math.min(8, (String.valueOf(error.getMessage()).length() + 54) / 55)));
      status.setText("Installation failed: " + error.getMessage());
      status.setForeground(theme.error());
      status.setToolTipText(null);
      // The full exception string, including its type, is exposed to assistive technology.
      status.getAccessibleContext().setAccessibleDescription(error.toString());
      revalidate();
    }
  }

  /**
   * Holds the source captured when the batch is queued, so scans that change row.source later do
   * not affect a job already running.
   */
  private record InstallJob(Row row, Path source, List<Path> conflicts) {
  }

  /**
   * Does nothing while busy or when given no rows. If any selected row that is not done lacks a
   * source, the whole batch is refused with a message. Rows already done are skipped.
   */
  private void run(List<Row> selected) {
    if (busy || selected.isEmpty())
      return;
    if (selected.stream().anyMatch(r -> !r.done && r.source == null)) {
      summary.setText("Download and verify every selected file first.");
      return;
    }
    List<InstallJob> jobs = new ArrayList<>();
    for (Row row : selected) {
      if (row.done)
        continue;
      // Conflicts are the problem's installed file paths without duplicates; a row without a
      // problem has none.
      List<Path> conflicts = row.problem == null ? List.of()
          : row.problem.installed().stream().map(LostAgesDependencyLocator.Installed::file).distinct().toList();
      // Declining one replacement stops the whole batch, so nothing is queued, even rows confirmed
      // earlier.
      if (!conflicts.isEmpty() && !confirmReplacement(row, conflicts))
        return;
      jobs.add(new InstallJob(row, row.source, conflicts));
    }
    if (jobs.isEmpty()) {
      updateCompletion();
      return;
    }
    // busy is set before submitting so every install button is disabled before the worker starts.
    setBusy(true);
    worker.submit(() -> installJobs(List.copyOf(jobs)));
  }

  /**
   * Refuses without asking when any conflicting file also holds other mods, because moving that
   * JAR would remove them too. The refusal is written into the row's status. Otherwise a modal
   * yes/no dialog lists the files and the backup folder.
   */
  private boolean confirmReplacement(Row row, List<Path> conflicts) {
    boolean shared = discovered.stream().filter(f -> conflicts.contains(f.getFilePath()))
        .anyMatch(f -> f.getModFileInfo().getMods().size() != 1);
    if (shared) {
      row.status.setText("This JAR contains multiple mods. Resolve the conflict manually and restart.");
      return false;
    }
    return JOptionPane.showConfirmDialog(frame, "Replace conflicting " + row.dep.name() + " installation?\n" +
          conflicts + "\nOriginals will be moved to " + game.resolve(".thelostages/backups") +
          "\nTo recover: close Minecraft, remove the new JAR and restore the backup to mods with its original name." +
          "\nIf the launcher locks a file, close Minecraft and resolve it manually.",
        "Confirm replacement", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
  }

  /**
   * Runs on the worker. Each job posts copying, installs into resourcepacks for packs or into the
   * mods folder for mods, and moves conflicts into the backups folder. The progress callback shows
   * whole KiB; 1,536,000 bytes shows as 1500 KiB. invokeLater runs in FIFO order, so copying,
   * progress text and the final state appear in order.
   */
  private void installJobs(List<InstallJob> jobs) {
    try {
      for (InstallJob job : jobs) {
        Row row = job.row();
        SwingUtilities.invokeLater(row::copying);
        try {
          Path destination = Installation.install(row.dep, job.source(),
              row.dep.pack() ? game.resolve("resourcepacks") : mods, job.conflicts(),
              game.resolve(".thelostages/backups"), true,
              bytes -> SwingUtilities.invokeLater(() -> row.status.setText("Copied " + (bytes / 1024L) + " KiB…")));
          // Required mods are validated after the copy; the returned version feeds the row's
          // Detected line.
          String version = row.dep.pack() ? null : Installation.validate(destination, row.dep);
          SwingUtilities.invokeLater(() -> row.installed(version));
        } catch (IOException | RuntimeException e) {
          SwingUtilities.invokeLater(() -> row.failed(e));
        }
      }
    } finally {
      SwingUtilities.invokeLater(() -> {
        setBusy(false);
        updateCompletion();
      });
    }
  }

  /**
   * A row counts as verified when it is done or a scan gave it a source. The totals 9 and 2 are
   * fixed in the text, not computed from entries.
   */
  private void updateCompletion() {
    long required = entries.stream().filter(r -> !r.dep.pack() && (r.done || r.source != null)).count();
    long packs = entries.stream().filter(r -> r.dep.pack() && (r.done || r.source != null)).count();
    counts.setText("Required mods verified: " + required + "/9    Optional resource packs verified: " + packs + "/2");
    // Success needs every required row done; pack rows never block it.
    if (entries.stream().filter(r -> !r.dep.pack()).allMatch(r -> r.done)) {
      summary.setText(SUCCESS);
      summary.setIcon(new StateIcon(theme.success()));
      summary.setForeground(theme.success());
      restart.setText(SUCCESS_RESTART);
    } else {
      summary.setText(busy ? "Installing verified files…" : "Download and verify the remaining files before installation.");
    }
    updateControls();
  }

  /**
   * Returns early until the bulk buttons exist.
   */
  private void updateControls() {
    if (requiredInstall == null)
      return;
    List<Row> required = selectRows(false), all = selectRows(true);
    // Enabled only when every row the button would select has a source, the same precondition run
    // enforces.
    requiredInstall.setEnabled(!busy && !required.isEmpty() && required.stream().allMatch(r -> r.source != null));
    allInstall.setEnabled(!busy && !all.isEmpty() && all.stream().allMatch(r -> r.source != null));
    retry.setEnabled(!busy && entries.stream().anyMatch(r -> r.dep.pack() && r.failed && !r.done && r.source != null));
    // Page buttons stay enabled while some matching row is neither done nor sourced and no batch
    // is open.
    openRequired.setEnabled(!openingPages && !pagesToOpen(false).isEmpty());
    openEverything.setEnabled(!openingPages && !pagesToOpen(true).isEmpty());
    entries.forEach(r -> {
      if (r.install != null)
        r.install.setEnabled(!busy && !r.done && r.source != null);
    });
  }

  private void setBusy(boolean busy) {
    this.busy = busy;
    updateControls();
  }

  /**
   * Rows that are not done and have no file yet; these are the pages still worth opening.
   */
  private List<Dependency> pagesToOpen(boolean includePacks) {
    return entries.stream()
        .filter(r -> !r.done && r.source == null && (includePacks || !r.dep.pack()))
        .map(r -> r.dep)
        .toList();
  }

  private void openPages(boolean includePacks) {
    requestPages(pagesToOpen(includePacks));
  }

  /**
   * Asks for confirmation only when opening more than one page. openingPages is set on the event
   * thread before submitting and cleared there afterwards. Pages open one by one on the worker;
   * the interrupt from close's shutdownNow stops the loop between pages.
   */
  private void requestPages(List<Dependency> pages) {
    if (openingPages || pages.isEmpty())
      return;
    if (pages.size() > 1 && JOptionPane.showConfirmDialog(frame,
        "Open " + pages.size() + " CurseForge file pages in your default browser?",
        "Open CurseForge pages", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
      return;
    openingPages = true;
    updateControls();
    worker.submit(() -> {
      List<String> failures = new ArrayList<>();
      for (Dependency dep : pages) {
        if (Thread.currentThread().isInterrupted())
          break;
        try {
          URI uri = Installation.officialPage(dep);
          if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            throw new IOException("Default browser unavailable");
          Desktop.getDesktop().browse(uri);
        } catch (IOException | RuntimeException e) {
          failures.add(dep.name());
          log(System.Logger.Level.WARNING, "Could not open official page for " + dep.name(), e);
        }
      }
      SwingUtilities.invokeLater(() -> {
        // After close, skips the updates and the failure dialog.
        if (disposed)
          return;
        openingPages = false;
        updateControls();
        if (!failures.isEmpty())
          JOptionPane.showMessageDialog(frame, "Could not open these CurseForge pages: " +
              String.join(", ", failures));
      });
    });
  }

  /**
   * Safe to call more than once: a second call, or any call after close, does nothing. Downloads
   * gets the game folder and every dependency. Its scan callback is moved onto the event thread.
   */
  private void startMonitoring() {
    if (downloads != null || disposed)
      return;
    downloads = new Installation.Downloads(game, entries.stream().map(row -> row.dep).toList(), scan ->
        SwingUtilities.invokeLater(() -> {
          if (disposed)
            return;
          watchedFolder = scan.folder();
          // The folder is shown with the scan message on a second line, unless the message is the
          // plain "Watching this folder".
          watched.setText(watchedFolder == null ? scan.message()
              : "Download folder: " + watchedFolder + ("Watching this folder".equals(scan.message()) ? "" : "\n" + scan.message()));
          watched.setToolTipText(watchedFolder == null ? null : watchedFolder.toString());
          // A dependency missing from the scan map gives null, which resets the row to "Not
          // downloaded".
          entries.forEach(row -> row.detected(scan.files().get(row.dep.id())));
          updateCompletion();
        }));
  }

  /**
   * Opens in the folder currently watched, if any. Monitoring is started first, because choose is
   * called on downloads.
   */
  private void chooseDownloadFolder() {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("Choose Download Folder");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    chooser.setAcceptAllFileFilterUsed(false);
    if (watchedFolder != null)
      chooser.setCurrentDirectory(watchedFolder.toFile());
    if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
      startMonitoring();
      downloads.choose(chooser.getSelectedFile().toPath());
    }
  }

  /**
   * Refuses while an install runs. disposed is set first so queued callbacks do nothing.
   * shutdownNow interrupts the worker, and the tooltip delay is restored. The latch is released
   * last, unblocking showAndWait.
   */
  private void close() {
    if (busy) {
      JOptionPane.showMessageDialog(frame, "Wait for the current installation to finish before exiting.");
      return;
    }
    disposed = true;
    if (downloads != null)
      downloads.close();
    worker.shutdownNow();
    tooltipTiming(false);
    if (frame != null)
      frame.dispose();
    closed.countDown();
  }

  @FunctionalInterface
  private interface DesktopAction {
    void run() throws Exception;
  }

  /**
   * Runs the action on the worker. Any exception becomes a dialog that also shows the mods path.
   */
  private void desktop(DesktopAction action) {
    worker.submit(() -> {
      try {
        action.run();
      } catch (Exception e) {
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame,
            "Could not open desktop action: " + e.getMessage() + "\nMods: " + mods));
      }
    });
  }

  private JLabel section(String text) {
    JLabel label = label(text, 14, true, theme.text());
    label.setBorder(BorderFactory.createEmptyBorder(8, 4, 6, 4));
    return label;
  }

  private static JPanel vertical() {
    JPanel panel = new JPanel();
    panel.setOpaque(false);
    panel.setAlignmentX(Component.LEFT_ALIGNMENT);
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    return panel;
  }

  private static JLabel label(String text, int size, boolean bold, Color color) {
    JLabel label = new JLabel(text);
    label.setFont(font(bold, size, text));
    label.setForeground(color);
    label.setAlignmentX(Component.LEFT_ALIGNMENT);
    return label;
  }

  /**
   * Builds a read-only, unfocusable, borderless, transparent, word-wrapped area for text. Its
   * setText override chooses the font again for each new value, so text the Exo face cannot draw
   * falls back to Dialog. NEVER_UPDATE keeps setText from moving the caret and scrolling the
   * viewport.
   */
  private static JTextArea text(String text, int lines) {
    JTextArea area = new JTextArea() {
      @Override
      public void setText(String value) {
        super.setText(value);
        setFont(font(false, 13, value));
      }
    };
    area.setRows(lines);
    area.setLineWrap(true);
    area.setWrapStyleWord(true);
    area.setEditable(false);
    area.setFocusable(false);
    area.setUI(new BasicTextAreaUI());
    area.setBorder(BorderFactory.createEmptyBorder());
    ((DefaultCaret) area.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
    area.setText(text);
    area.setOpaque(false);
    area.setAlignmentX(Component.LEFT_ALIGNMENT);
    return area;
  }

  /**
   * Keeps the Alt shortcut but hides its underline by setting the displayed index to -1.
   */
  private static void mnemonic(JButton button, int key) {
    button.setMnemonic(key);
    button.setDisplayedMnemonicIndex(-1);
  }

  /**
   * The first activation saves the shared initial delay and sets it to 200 ms; deactivation
   * restores the saved value. A repeat call in the same state does nothing.
   */
  private void tooltipTiming(boolean active) {
    ToolTipManager manager = ToolTipManager.sharedInstance();
    if (active && previousTooltipDelay < 0) {
      previousTooltipDelay = manager.getInitialDelay();
      manager.setInitialDelay(200);
    } else if (!active && previousTooltipDelay >= 0) {
      manager.setInitialDelay(previousTooltipDelay);
      previousTooltipDelay = -1;
    }
  }

  /**
   * Follows the viewport's width so rows wrap text instead of scrolling sideways, but not its
   * height, so the list scrolls. A block step is one viewport height minus 24 px of overlap, at
   * least 24: a 300 px viewport scrolls 276.
   */
  private static final class DependencyList extends JPanel implements Scrollable {
    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return new Dimension(700, 280);
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle r, int o, int d) {
      return 24;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle r, int o, int d) {
      return Math.max(24, r.height - 24);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
      return false;
    }
  }

  /**
   * A 14x14 icon with a 10 px filled circle inset 2 px on each side.
   */
  private record StateIcon(Color color) implements Icon {
    @Override
    public int getIconWidth() {
      return 14;
    }

    @Override
    public int getIconHeight() {
      return 14;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      g.setColor(color);
      g.fillOval(x + 2, y + 2, 10, 10);
    }
  }

  /**
   * Replaces both static faces; showAndWait calls this before any component is built.
   */
  static void loadFonts() {
    regular = loadFont("Exo-Regular.ttf", Font.PLAIN);
    semibold = loadFont("Exo-SemiBold.ttf", Font.BOLD);
  }

  /**
   * Font.createFont returns a 1-point font, so font() always derives the real size. fallbackStyle
   * applies only to the Dialog fallback used when the resource is missing or unreadable.
   */
  private static Font loadFont(String resource, int fallbackStyle) {
    try (InputStream in = ManagerWindow.class.getResourceAsStream("/fonts/exo/" + resource)) {
      if (in == null)
        throw new IOException("Missing packaged font " + resource);
      return Font.createFont(Font.TRUETYPE_FONT, in);
    } catch (IOException | FontFormatException e) {
      log(System.Logger.Level.WARNING, "Could not load Exo; using the system font", e);
      return new Font("Dialog", fallbackStyle, 13);
    }
  }

  /**
   * canDisplayUpTo returns -1 when every character can be drawn; otherwise Dialog of the same
   * weight is used at the requested size. size is a float so deriveFont sets the size and not the
   * style.
   */
  private static Font font(boolean bold, float size, String text) {
    Font face = (bold ? semibold : regular).deriveFont(size);
    return text != null && face.canDisplayUpTo(text) >= 0
        ? new Font("Dialog", bold ? Font.BOLD : Font.PLAIN, 1).deriveFont(size)
        : face;
  }

  /**
   * Disabled buttons paint their text in the muted color with no underline; focus is an accent
   * rectangle inset 3 px. On hover or press each color channel becomes nine parts panel to one
   * part accent: panel 200 and accent 100 give (1800 + 100) / 10 = 190. Enter is bound to press
   * and release, so it works like Space.
   */
  private JButton button(String text, Runnable action) {
    JButton button = new JButton(text);
    button.setUI(new BasicButtonUI() {
      @Override
      protected void paintText(Graphics g, JComponent c, Rectangle bounds, String value) {
        if (c.isEnabled()) {
          super.paintText(g, c, bounds, value);
          return;
        }
        g.setColor(theme.muted());
        BasicGraphicsUtils.drawStringUnderlineCharAt(g, value, -1, bounds.x,
            bounds.y + g.getFontMetrics().getAscent());
      }

      @Override
      protected void paintFocus(Graphics g, AbstractButton b, Rectangle view, Rectangle text, Rectangle icon) {
        g.setColor(theme.accent());
        g.drawRect(3, 3, b.getWidth() - 7, b.getHeight() - 7);
      }
    });
    button.setBackground(theme.panel());
    button.setForeground(theme.text());
    button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(theme.border()),
        BorderFactory.createEmptyBorder(4, 10, 4, 10)));
    button.setFont(font(false, 13, text));
    button.setOpaque(true);
    button.setRolloverEnabled(true);
    button.addChangeListener(e -> button.setBackground(button.getModel().isRollover() || button.getModel().isPressed()
        ? new Color((theme.panel().getRed() * 9 + theme.accent().getRed()) / 10,
            (theme.panel().getGreen() * 9 + theme.accent().getGreen()) / 10,
            (theme.panel().getBlue() * 9 + theme.accent().getBlue()) / 10)
        : theme.panel()));
    button.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "pressed");
    button.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "released");
    button.addActionListener(e -> action.run());
    return button;
  }

  /**
   * Throws IOException when the resource is missing or ImageIO finds no reader for it, which is
   * when read returns null.
   */
  static BufferedImage loadLogo() throws IOException {
    try (InputStream in = ManagerWindow.class.getResourceAsStream("/thelostages.png")) {
      if (in == null)
        throw new IOException("Missing packaged thelostages.png");
      BufferedImage logo = ImageIO.read(in);
      if (logo == null)
        throw new IOException("Invalid logo image");
      return logo;
    }
  }

  private static void log(System.Logger.Level level, String text, Throwable error) {
    System.getLogger(ManagerWindow.class.getName()).log(level, text, error);
  }

  /**
   * Nine colors for the window; mode returns the dark or the light palette.
   */
  private record Theme(Color background, Color panel, Color text, Color muted, Color border, Color accent,
                       Color success, Color warning, Color error) {
    static Theme mode(boolean dark) {
      return dark
          ? new Theme(new Color(0x181D24), new Color(0x242B35), new Color(0xF2F4F8),
              new Color(0xB9C3D1), new Color(0x465363), new Color(0x98CBFF),
              new Color(0x8BD9A0), new Color(0xFFD18A), new Color(0xFFAAAD))
          : new Theme(new Color(0xF4F6F9), Color.WHITE, new Color(0x17212F),
              new Color(0x48586B), new Color(0xCAD2DD), new Color(0x174C82),
              new Color(0x216739), new Color(0x804E00), new Color(0xA52432));
    }
  }

  /**
   * If the dark setting is unknown or Windows high contrast is on, installs the system look and
   * feel. Otherwise it puts the Nimbus base colors before installing Nimbus and the per-component
   * keys after. If no palette was returned, it is picked from the brightness of Panel.background:
   * channel sum below 384 means dark, so (60, 63, 65) with sum 188 picks dark.
   */
  private static Theme appearance(Boolean dark) {
    try {
      boolean highContrast = Boolean.TRUE.equals(Toolkit.getDefaultToolkit()
          .getDesktopProperty("win.highContrast.on"));
      if (dark == null || highContrast) {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } else {
        Theme t = Theme.mode(dark);
        UIManager.put("control", t.panel());
        UIManager.put("nimbusBase", t.border());
        UIManager.put("text", t.text());
        UIManager.put("nimbusBlueGrey", t.border());
        UIManager.put("info", t.panel());
        UIManager.put("infoText", t.text());
        UIManager.put("nimbusLightBackground", t.background());
        UIManager.put("nimbusSelectionBackground", t.accent());
        UIManager.put("nimbusSelectedText", dark ? Color.BLACK : Color.WHITE);
        UIManager.put("nimbusFocus", t.accent());
        UIManager.put("nimbusDisabledText", t.muted());
        UIManager.setLookAndFeel(new javax.swing.plaf.nimbus.NimbusLookAndFeel());
        UIManager.put("Button.disabledText", t.muted());
        UIManager.put("ToolTip.background", t.panel());
        UIManager.put("ToolTip.foreground", t.text());
        UIManager.put("ProgressBar.foreground", t.accent());
        return t;
      }
    } catch (ReflectiveOperationException | javax.swing.UnsupportedLookAndFeelException e) {
      // A failed look-and-feel switch falls through to the brightness check below.
      log(System.Logger.Level.DEBUG, "Using the default Swing look and feel", e);
    }
    Color background = UIManager.getColor("Panel.background");
    return Theme.mode(background != null &&
        background.getRed() + background.getGreen() + background.getBlue() < 384);
  }

  /**
   * Returns true when AppsUseLightTheme is 0 and false when it is 1. It returns null off Windows,
   * on a start failure, after a 2-second timeout, on a nonzero exit, or when the value is absent.
   * reg.exe is located under SystemRoot, or under C:\Windows when that variable is unset.
   */
  static Boolean windowsDarkMode() {
    if (!System.getProperty("os.name", "").startsWith("Windows"))
      return null;
    Process process = null;
    try {
      String executable = Path.of(System.getenv().getOrDefault("SystemRoot", "C:\\Windows"),
          "System32", "reg.exe").toString();
      process = new ProcessBuilder(executable, "query",
          "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
          "/v", "AppsUseLightTheme").redirectErrorStream(true).start();
      // A process still running after two seconds is killed so the caller does not wait longer.
      if (!process.waitFor(2, TimeUnit.SECONDS)) {
        process.destroyForcibly();
        return null;
      }
      String result = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (process.exitValue() != 0)
        return null;
      Matcher match = Pattern.compile("AppsUseLightTheme\\s+REG_DWORD\\s+0x([01])\\b").matcher(result);
      if (!match.find())
        return null;
      return match.group(1).equals("0");
    } catch (IOException | SecurityException e) {
      log(System.Logger.Level.DEBUG, "Could not read Windows app appearance", e);
      return null;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    } finally {
      // Closes the output stream and ends the process on every path, including exceptions.
      if (process != null) {
        try {
          process.getInputStream().close();
        } catch (IOException ignored) {
        }
        process.destroy();
      }
    }
  }
}
