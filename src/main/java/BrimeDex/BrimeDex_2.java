/*
 * Swing window that edits a small server configuration file and checks or stops a server running
 * on this machine. The settings live in BrimeDex.xml in the working directory as flat tagged text:
 * getConfiguration reads it into the text fields and saveConfig writes the fields back, using the
 * same five tags. The text fields and altHostId are the shared state between the two. After
 * loading, the window pings the server on localhost at the configured port, then sets the status
 * line and enables the Stop button. The components must exist before any loading, which is why the
 * constructor builds them first and main loads afterwards.
 */
package BrimeDex;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * Configuration window for the POS net server
 */
public class BrimeDex_2 extends JFrame
{
  /**
   * Filled from the altHostId element on load and written back unchanged on save; no field shows
   * it, so saving keeps whatever value was read.
   */
  private String altHostId = "";
  
  /** Creates new form */
  public BrimeDex_2()
  {
    initComponents ();
  }

  /**
   * Chooser filter that accepts every directory, so the user can move through folders, and accepts
   * files whose path ends in ".mdb", ignoring case.
   */
  class DatabaseFileFilter extends FileFilter
  {
      public boolean accept(File f)
      {
        if(f.isDirectory())
        {
          return true;
        }

        String path = f.getAbsolutePath();
        // Compares only the last four characters of the absolute path, so "C:\data\Shop.MDB"
        // yields ".MDB", which compares equal to ".mdb" and is shown.
        return path.substring(path.length() - 4).compareToIgnoreCase(".mdb") == 0;
      }

      public String getDescription()
      {
        return "Tillworks Access database files";
      }
  }

  /**
   * Connects to localhost on the port typed in the field, sends one quit request line, and closes
   * without reading a reply. An empty port field returns silently; connection or I/O failures are
   * reported through handleException.
   */
  private void stopServer()
  {
    String portText = port.getText();
    if(portText == null || portText.length() < 1)
    {
      return;
    }

    int port = new Integer(portText).intValue();
    try
    {
      Socket socket = new Socket("localhost", port);
      // Auto-flush is on, so println sends the request at once, before the stream is closed.
      PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
      out.println("<Request>quit</Request>");
      out.close();
      socket.close();
    }
    catch(Exception e)
    {
      handleException(e);
    }
  }

  /**
   * Sends a ping request and treats the server as listening only if the Reply element contains
   * "Listening". Any exception, such as a refused connection, counts as not listening. As a side
   * effect it enables the Stop button only when the server answered, so each call refreshes that
   * button.
   */
  private boolean isServerListening()
  {
    boolean isListening = false;
    String portText = port.getText();
    if(portText == null || portText.length() < 1)
    {
      return false;
    }

    int port = new Integer(portText).intValue();
    try
    {
      Socket socket = new Socket("localhost", port);

      PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

      out.println("<Request>ping</Request>");
      String outputLine = "";
      String inputLine;
      boolean stillReading = true;
      String reply;
      // Lines are joined without separators, and reading stops at the first line that holds the
      // closing Reply tag or at end of stream. For example, the single line
      // "<Reply>Listening</Reply>" ends the loop after one pass.
      while(stillReading && ((inputLine = in.readLine()) != null))
      {
        outputLine += inputLine;
        stillReading = inputLine.indexOf("</Reply>") < 0;
      }
      reply = getElement("Reply", outputLine);
      isListening = reply.indexOf("Listening") >= 0;
      out.close();
      socket.close();
    }
    catch(Exception e)
    {
      isListening = false;
    }

    stopServerBtn.setEnabled(isListening);
    return isListening;
  }

  /**
   * Overwrites BrimeDex.xml in the working directory with five elements, one per line and with no
   * root element. Field text is written exactly as typed. Any write failure is shown in the
   * stack-trace dialog.
   */
  private void saveConfig()
  {
    try
    {
      String userDir = System.getProperty("user.dir");
      String configFilename = userDir + File.separator + "BrimeDex.xml";
      FileWriter fileWriter = new FileWriter(configFilename);
      BufferedWriter writer = new BufferedWriter(fileWriter);
      String xml = "";
      xml += "<databasePath>" + databasePath.getText() + "</databasePath>\n";
      xml += "<port>" + port.getText() + "</port>\n";
      xml += "<companyId>" + companyId.getText() + "</companyId>\n"; 
      xml += "<locationId>" + locationId.getText() + "</locationId>\n";
      xml +=  "<altHostId>" + altHostId + "</altHostId>";	
      writer.write(xml);
      writer.close();
    }
    catch(Exception e)
    {
      handleException(e);
    }
  }

  /**
   * Reads every line of the config file into one string and lets getElement pick out each value by
   * its tags. If the file is missing or unreadable, the catch block clears only the port and path
   * fields and leaves the status line empty.
   */
  private void getConfiguration()
  {
    try
    {
      String userDir = System.getProperty("user.dir");
      String configFilename = userDir + File.separator + "BrimeDex.xml";
      FileReader fileReader = new FileReader(configFilename);
      BufferedReader reader = new BufferedReader(fileReader);
      String xml = "";
      while(reader.ready())
      {
        xml += reader.readLine();
      }
      reader.close();
      databasePath.setText(getElement("databasePath", xml));
      port.setText(getElement("port", xml));
      companyId.setText(getElement("companyId", xml));
      locationId.setText(getElement("locationId", xml));
      altHostId = getElement("altHostId", xml);
      // The ping uses the port field just filled above, so it has to come after the fields are
      // set.
      if(isServerListening()) status.setText("Server is listening");
      else status.setText("Server is NOT listening");
    }
    catch(Exception e)
    {
      port.setText("");
      databasePath.setText("");
    }
  }

  /**
   * Opens a file chooser limited to the database filter and writes the absolute path of the chosen
   * file into the path field. Cancelling leaves the field unchanged.
   */
  private void browseDbPath()
  {
    JFileChooser chooser = new JFileChooser();
    String currentFolderName = databasePath.getText();
    // The comparison is zero or negative for "" and for " ", so those fall back to the working
    // directory. A path like "C:\x" compares positive ('C' comes after a space) and is kept.
    if(currentFolderName.compareToIgnoreCase(" ") <= 0)
    {
      currentFolderName = System.getProperty("user.dir");
    }
    DatabaseFileFilter filter = new DatabaseFileFilter();
    chooser.setFileFilter(filter);
    File currentFolder = new File(currentFolderName);
    chooser.setCurrentDirectory(currentFolder);
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setApproveButtonText("Select");
    chooser.setDialogTitle("Select QB company file program");
    int returnVal = chooser.showOpenDialog(this);
    if(returnVal == JFileChooser.APPROVE_OPTION)
    {
      databasePath.setText(chooser.getSelectedFile().getAbsolutePath());
    }
  }

  /**
   * Returns the text between the first start tag and the first end tag, or "" when the start tag
   * is missing. Example with name "port" and "<port>8080</port>": startPos 0, endPos 10, then
   * startPos becomes 0+4+2=6, and substring(6,10) is "8080".
   */
  public String getElement(String name, String xml)
  {
    String result = "";

    String startTag = "<" + name + ">";
    int startPos = xml.indexOf(startTag);
    if(startPos < 0) return "";
    String endTag = "</" + name + ">";
    int endPos = xml.indexOf(endTag);
    // The end tag is searched from the start of the text, so if it lies before the start tag the
    // result stays "".
    if(endPos > startPos)
    {
      // Adding the name length plus 2 (the '<' and '>') skips past the whole start tag.
      startPos += name.length() + 2;
      result = xml.substring(startPos, endPos);
    }
    return result;
  }

  /**
   * Collects the contents of each start/end tag pair in order. Each next start tag is searched
   * after the previous end tag, and its end tag after that start. The list is empty if the tag
   * never occurs.
   */
  public ArrayList getElementList(String name, String xml)
  {
    ArrayList resultList = new ArrayList();
    String result = "";

    String startTag = "<" + name + ">";
    int startPos = xml.indexOf(startTag);
    if(startPos < 0) return resultList;
    String endTag = "</" + name + ">";
    int endPos = xml.indexOf(endTag);
    // Trace with name "a" and "<a>1</a><a>2</a>": end 4 gives "1"; the next start is 8 and end 12,
    // giving substring(11,12) "2"; searching for another start from 12 finds none, so the list is
    // returned.
    while(endPos > 0 && endPos > startPos)
    {
      startPos += name.length() + 2;
      result = xml.substring(startPos, endPos);
      resultList.add(result);
      startPos = xml.indexOf(startTag, endPos);
      if(startPos < 0) return resultList;
      endPos = xml.indexOf(endTag, startPos);
    }
    return resultList;
  }

  /**
   * The dialog lists only the stack frames, one per line, not the exception's class or message. A
   * null parent centres the dialog on screen.
   */
  private void handleException(Exception e)
  {
    StackTraceElement[] traces = e.getStackTrace();
    int len = traces.length;
    String logText = "";
    for(int i = 0; i < len; i++)
    {
      logText = logText + traces[i] + "\n";
    }
    JOptionPane.showMessageDialog(null, logText, "Exception",  JOptionPane.ERROR_MESSAGE);
  }
   
  // Variables declaration - do not modify
  private JButton databasePathBtn;
  private JTextField databasePath;
  private JTextField port;
  private JLabel portLabel;
  private JButton saveBtn;
  private JButton stopServerBtn;
  /**
   * Read-only status line, written only by getConfiguration after its ping.
   */
  private JTextField status;
  private JTextField companyId;
  private JLabel companyIdLabel;
  private JTextField locationId;
  private JLabel locationIdLabel;
  
  /**
   * Lays out labels in column 0, anchored right, and inputs in column 1, anchored left. The path
   * button and path field use the default relative placement, so they share the first row. Company
   * ID is in row 2, Location ID in row 3, the buttons in row 5 and the status line in row 6.
   */
  private void initComponents()
  {//GEN-BEGIN:initComponents
    databasePathBtn = new JButton();
    databasePath = new JTextField();
    port = new JTextField();
    portLabel = new JLabel();
    saveBtn = new JButton();
    stopServerBtn = new JButton();
    status = new JTextField();
    companyId = new JTextField();
    companyIdLabel = new JLabel();
    locationId = new JTextField();
    locationIdLabel = new JLabel();

    getContentPane().setLayout(new GridBagLayout());

    // Closing this window ends the whole process.
    setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
    setTitle("Tillworks Net Server Configuration             version 1.2");
    databasePathBtn.setFont(new Font("Tahoma", Font.PLAIN, 14));
    databasePathBtn.setText("Tillworks databse path ");
    databasePathBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        databasePathBtnActionPerformed(evt);
      }
    }
    );

    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    getContentPane().add (databasePathBtn, gridBagConstraints);

    databasePath.setFont(new Font("Tahoma", Font.PLAIN, 14));
    databasePath.setPreferredSize(new Dimension(400, 26));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(0, 10, 0, 0);
    getContentPane().add (databasePath, gridBagConstraints);

    port.setFont(new Font("Tahoma", Font.PLAIN, 14));
    port.setPreferredSize(new Dimension(50, 26));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(0, 10, 0, 0);
    getContentPane().add (port, gridBagConstraints);

    portLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
    portLabel.setText("Port");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    getContentPane().add (portLabel, gridBagConstraints);

    saveBtn.setFont(new Font("Tahoma", Font.PLAIN, 14));
    saveBtn.setText("Save");
    saveBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        saveBtnActionPerformed(evt);
      }
    }
    );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(5, 0, 0, 0);
    getContentPane().add (saveBtn, gridBagConstraints);

    stopServerBtn.setFont(new Font("Tahoma", Font.PLAIN, 14));
    stopServerBtn.setText("Stop Server");
    stopServerBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        stopServerBtnActionPerformed(evt);
      }
    }
    );

    // Shares cell (1,5) with the Save button; Save is anchored right and this button keeps the
    // default centre anchor.
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.insets = new Insets(5, 0, 0, 0);
    getContentPane().add (stopServerBtn, gridBagConstraints);

    status.setEditable(false);
    status.setFont(new Font("Tahoma", Font.PLAIN, 14));
    status.setPreferredSize(new Dimension(200, 26));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 6;
    // The status line spans four columns and stretches across the width of the bottom row.
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(5, 0, 0, 0);
    getContentPane().add (status, gridBagConstraints);

    companyId.setFont(new Font("Tahoma", Font.PLAIN, 14));
    companyId.setPreferredSize(new Dimension(200, 26));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(5, 10, 0, 0);
    getContentPane().add (companyId, gridBagConstraints);

    companyIdLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
    companyIdLabel.setText("Company ID");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(5, 0, 0, 0);
    getContentPane().add (companyIdLabel, gridBagConstraints);

    locationId.setFont(new Font("Tahoma", Font.PLAIN, 14));
    locationId.setPreferredSize(new Dimension(200, 26));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(5, 10, 0, 0);
    getContentPane().add (locationId, gridBagConstraints);

    locationIdLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
    locationIdLabel.setText("Location ID");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(5, 0, 0, 0);
    getContentPane().add (locationIdLabel, gridBagConstraints);

    pack();
  }//GEN-END:initComponents

    /**
     * The three button handlers only delegate to the private methods above.
     */
    private void stopServerBtnActionPerformed(ActionEvent evt)//GEN-FIRST:event_stopServerBtnActionPerformed
    {//GEN-HEADEREND:event_stopServerBtnActionPerformed
        stopServer();
    }//GEN-LAST:event_stopServerBtnActionPerformed

    private void saveBtnActionPerformed(ActionEvent evt)//GEN-FIRST:event_saveBtnActionPerformed
    {//GEN-HEADEREND:event_saveBtnActionPerformed
      saveConfig();
    }//GEN-LAST:event_saveBtnActionPerformed

    private void databasePathBtnActionPerformed(ActionEvent evt)//GEN-FIRST:event_databasePathBtnActionPerformed
    {//GEN-HEADEREND:event_databasePathBtnActionPerformed
        browseDbPath();
    }//GEN-LAST:event_databasePathBtnActionPerformed
  
  /**
   * @param args the command line arguments
   */
  public static void main (String args[])
  {
    // The constructor builds all components; the title set on the next line replaces the one set
    // in initComponents.
    BrimeDex_2 config = new BrimeDex_2();
    config.setTitle("TillworksNet POS Server Configuration    " + "version 1.2");
    // Loads the settings and pings the server before the window is shown, so the window first
    // appears already filled in and with its status set.
    config.getConfiguration();
    config.setVisible (true);
  }
  
}
