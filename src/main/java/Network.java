/*
 * Starts the server. The constructor launches a thread that multicasts this host's IPv4 address
 * every two seconds and starts the console interface. It then blocks forever accepting TCP clients
 * and wraps each one in a Device appended to Main.devices. Because the constructor never returns
 * while listening, all later work happens on the Device, multicast and console threads. sendAll
 * builds the JSON notice that Device.disconnect broadcasts when a client leaves.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Network {
    Thread _multicastThread;
    private int _port;
    private ServerSocket servers;
    boolean isLog = true;
    public Network(int port ){
        _port = port;
        _multicastThread = startMulticast();
        new ServerInterface();
        // Listening starts only if the multicast thread is still running when this check runs.
        if(_multicastThread.isAlive()) {
            try {
                servers = new ServerSocket(_port);
            } catch (Exception e) {
                System.out.println("Couldn't listen to port" + _port);
                // If the port cannot be bound, the whole process exits with status -1.
                System.exit(-1);
            }
            while (true) {

                try {
                    Socket clientSocket = servers.accept();
                    // Holding the lock keeps the size() passed as the index equal to the slot that
                    // add fills, and it excludes the removals done in Device.disconnect.
                    synchronized (Main.devices) {
                        Main.devices.add(new Device(clientSocket, this, Main.devices.size()));
                    }
                    if(isLog) {
                        System.out.println("New client connected");
                    }
                } catch (IOException e) {
                    if(isLog) {
                        System.out.println("Client can`t connect,fotal error!");
                    }
                    System.exit(-1);
                    try {
                        servers.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }


    Thread startMulticast(){
        Thread myThready = new Thread(new Runnable(){
            public void run(){

                // The address is looked up once; if none is found, each packet carries an empty
                // payload.
                String ip = getIpAddress();
                // The group can be overridden with the multicast.address system property, while
                // the UDP port is fixed at 8888.
                String INET_ADDR = System.getProperty("multicast.address", "224.0.0.3");
                int PORT = 8888;
                InetAddress addr = null;
                try {
                    addr = InetAddress.getByName(INET_ADDR);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }


                // The socket is unbound, so the OS picks the local port; try-with-resources closes
                // it when an exception ends the loop.
                try(DatagramSocket serverSocket = new DatagramSocket()){
                    while(true) {

                        DatagramPacket msgPacket = new DatagramPacket(ip.getBytes(),
                                ip.getBytes().length, addr, PORT);
                        serverSocket.send(msgPacket);
                        Thread.sleep(2000);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (InterruptedException e){
                    e.printStackTrace();
                }
            }

        });
        myThready.start();
        return  myThready;
    }

    /**
     * Returns the first address on an up, non-loopback interface that matches the dotted-quad
     * pattern, so IPv6 addresses are skipped. It returns "" if nothing matches or enumeration
     * fails.
     */
    String getIpAddress(){
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface n = e.nextElement();
                if(!n.isLoopback() && n.isUp()) {
                    Enumeration<InetAddress> ee = n.getInetAddresses();
                    while (ee.hasMoreElements()) {
                        InetAddress i = ee.nextElement();
                        String address = i.getHostAddress();
                        if(checkIsIP(address)){
                            return address;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return "";
    }

    public static boolean checkIsIP(String address){
        Pattern p = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
        Matcher m = p.matcher(address);
        return m.matches();
    }

    /**
     * Each notice carries a "from" of "type:id", a "to" of "all", a "status" of "disconnect", and
     * -1 for the battery and temperature levels.
     */
    public void sendAll(String type, int id){
        /*  Отправлять сообщение при отключении от сети объекта  */
        JSONObject json = null;

        try{
            json = new JSONObject();
            json.put("from", type + ":" + id);
            json.put("to", "all");
            json.put("status", "disconnect");
            json.put("command", "");
            json.put("batterylevel", -1);
            json.put("temperaturelevel", -1);
        } catch (Exception e){
            e.printStackTrace();
        }
        // Each Send has its own try, so a failure for one device does not stop delivery to the
        // rest.
        for(int i=0; i<Main.devices.size(); i++) {
            try {
                Main.devices.get(i).Send(json.toString());
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

}
