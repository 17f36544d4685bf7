// Stand-in for the POS net server, a separate program that this repository does not hold.
// Start: java stubs/PosNetServer.java PORT
// It listens on localhost at PORT, answers each <Request>ping</Request> line with a Reply that
// says it is listening, and on <Request>quit</Request> stops listening and exits.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PosNetServer
{
  public static void main(String[] args) throws Exception
  {
    int port = Integer.parseInt(args[0]);
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    System.out.println("Stand-in POS net server listening on localhost:" + port);
    while(true)
    {
      try(Socket socket = server.accept())
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        String line;
        while((line = in.readLine()) != null)
        {
          if(line.contains("<Request>ping</Request>"))
          {
            out.println("<Reply>Listening on port " + port + "</Reply>");
          }
          else if(line.contains("<Request>quit</Request>"))
          {
            server.close();
            System.out.println("Quit received: stopped");
            return;
          }
        }
      }
    }
  }
}
