/*
 * Serves one TCP client on its own thread: it reads JSON objects that may span several lines,
 * takes the first one as a handshake that sets the client's type and ID, and relays every later
 * message to the devices its "to" field names. It shares the static Main.devices list with
 * Network, which appends new instances, and with the other Device threads, which write to this
 * client through Send. Each instance keeps arrIndex equal to its position in that list. When it
 * leaves, disconnect removes it by that index, shifts the later indexes down, and has Network
 * broadcast a disconnect notice.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class Device extends Thread{
    /*     device type     */
    String type = "";

	/*    device ID number    */
    int ID = 0;

	/* current status */
    String status = "";

    /**
     * arrIndex must match this object's slot in Main.devices, because disconnect removes the entry
     * at that index.
     */
    Socket socket; int arrIndex = 0; BufferedReader in = null; PrintWriter out = null;
    /**
     * Holds this client's handshake JSON, and stays empty until the handshake succeeds; each newly
     * connecting client is sent every other device's connMsg so it learns who is already present.
     */
    String connMsg = "";
    private Network network;

    /**
     * When non-empty, Send logs each outgoing message that contains this text; the console "f"
     * command sets it.
     */
    public String filter = "";
    /**
     * Text of the last integer batterylevel received, shown by the console "p" table.
     */
    protected String batterylevel = "";

    /**
     * i is the position this instance is about to take in Main.devices; Network passes the list
     * size while holding its lock.
     */
    Device(Socket socket, Network net, int i){
        super("client");
        this.arrIndex = i;
        this.network = net;
        this.socket = socket;
        // Because start runs inside the constructor, run can begin before Network has added this
        // object to the list.
        start();
    };


    public void run() {
        try {
            out = new PrintWriter(this.socket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));

            String input = ReadClient();
            try{
                JSONObject json = new JSONObject(input);
                System.out.println(input);
                if (json.getString("status").equals("connecting")) {

                    // A "from" of "lamp:3" gives type "lamp" and ID 3; a plain "lamp" gives type
                    // "lamp" and ID 1.
                    if (json.getString("from").contains(":")) {
                        this.ID = Integer.parseInt(json.getString("from").split(":")[1]);
                        this.type = json.getString("from").split(":")[0];
                    } else {
                        this.ID = 1;
                        this.type = json.getString("from");
                    }

                    // "type:id" targets devices whose type contains the given type and whose ID
                    // equals the given number. A plain value targets devices of exactly that type,
                    // or every device, this one included, when it is "server".
                    if (json.getString("to").contains(":")) {
                        for (int i = 0; i < Main.devices.size(); i++) {
                            if (Main.devices.get(i).type.contains(json.getString("to").split(":")[0]) && Main.devices.get(i).ID == Integer.parseInt(json.getString("to").split(":")[1])) {
                                Main.devices.get(i).Send(input);
                            }
                        }
                    } else {
                        for (int i = 0; i < Main.devices.size(); i++) {
                            if (json.getString("to").equals("server") || Main.devices.get(i).type.equals(json.getString("to"))) {
                                Main.devices.get(i).Send(input);
                            }
                        }
                    }

                    connMsg = json.toString();

                    // Devices that have not finished their handshake still have an empty connMsg,
                    // which reaches this client as an empty line.
                    for (int i = 0; i < Main.devices.size(); i++) {
                        if (arrIndex != i) {
                            Send(Main.devices.get(i).connMsg);
                        }
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

            while(socket != null && !socket.isClosed()){

                String oldinput = "";

            	input = ReadClient();
            	// если в объекте не null выполняем передачу JSON
            	if (input != null){
                    oldinput = input;
            		// если код выполнился, все нормально и переходим к разбору входящего подключения
                    try {
                        JSONObject json = new JSONObject(input);
                        try{
                            // batterylevel is optional; a missing or non-integer field keeps the
                            // previous value.
                            batterylevel = String.valueOf(json.getInt("batterylevel"));
                        }catch (Exception e){}
                        for(int i = 0; i < Main.devices.size(); i++) {

                            // Here the "to" type must contain the device's type. A "to" of
                            // "lamp:1,2" reaches devices typed "lamp" (or "la") whose ID is 1 or
                            // 2. Messages whose "to" has no colon are not forwarded, and parse
                            // errors drop the message silently.
                            if(json.getString("to").contains(":") && json.getString("to").split(":")[0].contains(Main.devices.get(i).type)){
                                String s = json.getString("to").split(":")[1];
                                if(s.split(",").length > 0){
                                    for(int j = 0; j < s.split(",").length; j++){
                                        if(Main.devices.get(i).ID == Integer.parseInt(s.split(",")[j])){
                                            Main.devices.get(i).Send(input);
                                            // Pauses 50 ms after each delivery to a listed ID.
                                            sleep(50);
                                        }
                                    }
                                }else {
                                    if(Main.devices.get(i).ID == Integer.parseInt(s)){
                                        Main.devices.get(i).Send(input);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }else{
                    /* Если входящее сообщение пустое, то выводим соответствующее сообщение */
                    if (input == null || input.equals(null)){
                        System.out.println("null");
                    }
                    System.out.println(oldinput.equals(input));
                    // A null read means the client closed the stream, so the device unregisters
                    // and the thread ends.
                    this.disconnect();
                    return;
                }
            }
		} catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.toString());
			this.disconnect();
		}
	};

    /**
     * Closes the socket and streams, then removes the entry under the same lock Network holds when
     * adding. The broadcast runs only after removal, so the departing device is not sent its own
     * notice.
     */
    void disconnect(){
        try {
            if (socket != null)socket.close();
            if (out != null)out.close();
            if (in != null)in.close();
            synchronized (Main.devices) {
                Main.devices.remove(arrIndex);
                for(int i = arrIndex; i < Main.devices.size(); i++)Main.devices.get(i).arrIndex--;
            }
            network.sendAll(type, ID);
            System.out.println( "Module " + this.type + ":" + ID + " disconnected");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        this.interrupt();
    }

    /**
     * Appends lines until the text ends with '}'; for example, "{\"a\":" followed by "1}" returns
     * "{\"a\":1}". It returns null at end of stream, and "" if reading fails after the socket was
     * closed.
     */
    String ReadClient() throws IOException{
        String msg = null;
        try {
            msg = in.readLine();
            while (msg != null && msg.charAt(msg.length()-1) != '}') {
                String next = in.readLine();
                msg = next == null ? null : msg + next;
                /* проверяем сообщение на завершение */
            }
        }catch (Exception e){ if (socket.isClosed()) msg = ""; }
        return msg;
    }

    /**
     * The log line is stamped with the local time, such as "14:05:09: Sending: ...". The
     * PrintWriter auto-flushes on println, so each message goes out at once.
     */
    void Send(String msg){
        if(!filter.equals("") && msg.contains(filter)) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            System.out.println(sdf.format(cal.getTime()) + ": Sending: " + msg);
        }
        out.println(msg);
    }

}
