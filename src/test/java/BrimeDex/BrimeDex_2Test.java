/*
 * Tests drive the BrimeDex_2 configuration window through reflection: the private getConfiguration
 * is invoked to load settings, and the private component fields are read to type values, click
 * buttons and check results. Before each window is built, user.dir is pointed at a fresh temporary
 * folder, so BrimeDex.xml is read and written there, and it is restored afterwards. A one-shot
 * loopback server thread records the first line the window sends and answers with a fixed reply,
 * handing that line back through the shared received future.
 */
package BrimeDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * One test per job of the configuration window. It needs a display (xvfb-run). A request to a port
 * where nothing listens would open a modal dialog, so no test sends one; the timeout ends a hang.
 */
public class BrimeDex_2Test
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  @Rule
  public Timeout timeout = Timeout.seconds(30);

  private String userDir;
  private BrimeDex_2 window;
  /**
   * serve captures the current future when it is called, so a test expecting a second request must
   * replace this one first; the old future is already completed.
   */
  private CompletableFuture<String> received = new CompletableFuture<String>();

  @Before
  public void setUp()
  {
    userDir = System.getProperty("user.dir");
    // This runs before the window is constructed, so the window sees the temporary folder from the
    // start; config() resolves to the same folder.
    System.setProperty("user.dir", folder.getRoot().getPath());
    window = new BrimeDex_2();
  }

  @After
  public void tearDown()
  {
    System.setProperty("user.dir", userDir);
    window.dispose();
  }

  @Test
  public void startLoadsSettingsAndShowsWhetherServerListens() throws Exception
  {
    // The reply is split over two lines, so this passes only if the window reads past the first
    // reply line to find Listening.
    int port = serve("<Reply>\nListening</Reply>");
    writeConfig(port);
    load();
    assertEquals(String.valueOf(port), field("port").getText());
    assertEquals("C:\\db\\till.mdb", field("databasePath").getText());
    assertEquals("ACME", field("companyId").getText());
    assertEquals("7", field("locationId").getText());
    assertEquals("<Request>ping</Request>", received.get(5, TimeUnit.SECONDS));
    assertEquals("Server is listening", field("status").getText());
    assertTrue(button("stopServerBtn").isEnabled());

    received = new CompletableFuture<String>();
    // A reply without Listening must count as not listening and must disable the stop button.
    writeConfig(serve("<Reply>Stopping</Reply>"));
    load();
    assertEquals("Server is NOT listening", field("status").getText());
    assertFalse(button("stopServerBtn").isEnabled());

    // The button is enabled again so this step proves that loading disables it, rather than it
    // staying off from the step before.
    button("stopServerBtn").setEnabled(true);
    writeConfig(closedPort());
    load();
    assertEquals("Server is NOT listening", field("status").getText());
    assertFalse(button("stopServerBtn").isEnabled());
  }

  @Test
  public void startWithoutSettingsFileBlanksPortAndPath() throws Exception
  {
    // Fields are filled in first to show that a missing file clears them instead of leaving old
    // values.
    field("port").setText("5050");
    field("databasePath").setText("old.mdb");
    load();
    assertEquals("", field("port").getText());
    assertEquals("", field("databasePath").getText());
  }

  @Test
  public void saveWritesTypedValuesAndAltHostIdAsRead() throws Exception
  {
    writeConfig(closedPort());
    load();
    field("databasePath").setText("/data/shop.mdb");
    field("port").setText("6060");
    field("companyId").setText("Shop");
    field("locationId").setText("3");
    button("saveBtn").doClick();
    // No field holds altHostId, so host2 must come from the file just read; elements are in this
    // order, joined by newlines, with no trailing newline.
    assertEquals("<databasePath>/data/shop.mdb</databasePath>\n<port>6060</port>\n"
      + "<companyId>Shop</companyId>\n<locationId>3</locationId>\n<altHostId>host2</altHostId>",
      Files.readString(config()));
  }

  @Test
  public void stopServerSendsQuitOnlyWithPort() throws Exception
  {
    int port = serve("");
    // The port field has not been filled yet, so this click must not fail; received then holds the
    // second click's line.
    button("stopServerBtn").doClick();
    field("port").setText(String.valueOf(port));
    button("stopServerBtn").doClick();
    assertEquals("<Request>quit</Request>", received.get(5, TimeUnit.SECONDS));
  }

  @Test
  public void databasePathButtonFillsPathFromMdbChooser() throws Exception
  {
    File db = folder.newFile("till.MDB");
    AtomicReference<JFileChooser> shown = new AtomicReference<JFileChooser>();
    // doClick blocks this thread inside the modal chooser, so a separate thread polls for a
    // showing JDialog whose first content component is a JFileChooser, then selects and approves
    // the file on the event thread.
    new Thread(() ->
    {
      JFileChooser chooser = null;
      while(chooser == null)
      {
        for(Window w : Window.getWindows())
        {
          if(w.isShowing() && w instanceof JDialog
            && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser)
          {
            chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
          }
        }
        // 20000000 ns is a 20 ms poll interval.
        LockSupport.parkNanos(20000000);
      }
      JFileChooser found = chooser;
      SwingUtilities.invokeLater(() ->
      {
        shown.set(found);
        found.setSelectedFile(db);
        found.approveSelection();
      });
    }).start();
    button("databasePathBtn").doClick();
    assertEquals(db.getAbsolutePath(), field("databasePath").getText());
    // The chooser should open in user.dir, which setUp pointed at the temporary folder.
    assertEquals(folder.getRoot(), shown.get().getCurrentDirectory());
    FileFilter filter = shown.get().getFileFilter();
    // Directories are accepted, and .mdb names in either case (till.MDB, shop.mdb), but not
    // notes.txt.
    assertTrue(filter.accept(folder.getRoot()));
    assertTrue(filter.accept(db));
    assertTrue(filter.accept(new File(folder.getRoot(), "shop.mdb")));
    assertFalse(filter.accept(new File(folder.getRoot(), "notes.txt")));
  }

  @Test
  public void getElementReadsFirstValueOrEmpty()
  {
    String xml = "<a>1</a><port>5050</port><a>2</a>";
    assertEquals("5050", window.getElement("port", xml));
    assertEquals("1", window.getElement("a", xml));
    assertEquals("", window.getElement("b", xml));
    // A closing tag that comes before the opening tag yields an empty string.
    assertEquals("", window.getElement("a", "</a><a>"));
  }

  @Test
  public void getElementListReadsEveryPairInOrder()
  {
    assertEquals(Arrays.asList("1", "", "3"), window.getElementList("a", "<a>1</a><b>x</b><a></a><a>3</a>"));
    // The unclosed trailing <a>2 is dropped rather than returned.
    assertEquals(Arrays.asList("1"), window.getElementList("a", "<a>1</a><a>2"));
    assertTrue(window.getElementList("c", "<a>1</a>").isEmpty());
  }

  /** Accepts one connection on localhost, keeps its first line and answers it with reply. */
  private int serve(String reply) throws Exception
  {
    // Port 0 lets the system pick a free port; the backlog is 1 and the socket listens only on
    // loopback.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    CompletableFuture<String> line = received;
    new Thread(() ->
    {
      // Both sockets close after one exchange, so later connections to this port are refused.
      try(server; Socket socket = server.accept())
      {
        line.complete(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
        new PrintWriter(socket.getOutputStream(), true).println(reply);
      }
      catch(Exception e)
      {
        // Completing exceptionally makes received.get throw at once instead of waiting out its 5
        // seconds.
        line.completeExceptionally(e);
      }
    }).start();
    return server.getLocalPort();
  }

  private int closedPort() throws Exception
  {
    // The socket closes on return, leaving a port with nothing listening on it.
    try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      return server.getLocalPort();
    }
  }

  private Path config()
  {
    return folder.getRoot().toPath().resolve("BrimeDex.xml");
  }

  private void writeConfig(int port) throws Exception
  {
    Files.writeString(config(), "<databasePath>C:\\db\\till.mdb</databasePath>\n<port>" + port
      + "</port>\n<companyId>ACME</companyId>\n<locationId>7</locationId>\n<altHostId>host2</altHostId>");
  }

  private void load() throws Exception
  {
    // getConfiguration is private, so it is called through reflection; anything it throws arrives
    // wrapped in an InvocationTargetException.
    Method getConfiguration = BrimeDex_2.class.getDeclaredMethod("getConfiguration");
    getConfiguration.setAccessible(true);
    getConfiguration.invoke(window);
  }

  private JTextField field(String name) throws Exception
  {
    return (JTextField) component(name);
  }

  private AbstractButton button(String name) throws Exception
  {
    return (AbstractButton) component(name);
  }

  private Object component(String name) throws Exception
  {
    // getDeclaredField finds only fields declared in BrimeDex_2 itself, not inherited ones.
    Field field = BrimeDex_2.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(window);
  }
}
