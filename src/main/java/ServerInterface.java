/*
 * Runs a console menu on a background thread that reads commands from standard input and acts on
 * the shared Main.devices list. It can print the device table, set the log filter on every device,
 * disconnect every device and exit, or clear the terminal. The constructor starts the thread at
 * once, and Network creates this object before it begins accepting clients.
 */
import java.util.Scanner;

public class ServerInterface {
    Thread thread;
    ServerInterface(){
        thread = ThreadInterface();
    }

    Thread ThreadInterface(){
        Thread myThready = new Thread(new Runnable(){
            public void run(){

                Scanner scan = new Scanner(System.in);
                boolean menu = true;
                String oldS = "";
                while(true) {
                    if (menu) {
                        System.out.println("p - print modules table");
                        System.out.println("f - filter");
                        System.out.println("c - clear terminal");
                        System.out.println("m - show this text");
                        System.out.println("e - to exit server");
                        menu = false;
                    }

                    String s = scan.nextLine();
                    // An empty line repeats the previous command; for example, pressing Enter
                    // after "p" prints the table again.
                    if (s.equals("")) {
                        s = oldS;
                    }
                    oldS = s;

                    switch (s) {
                        case "p":

                            // Rows are numbered from 1 in list order, and the charge column shows
                            // the last reported battery level followed by "%".
                            System.out.println("№ \t type \t ID \t charge");
                            for (int i = 0; i < Main.devices.size(); i++) {
                                System.out.println((i+1) + ".\t" + Main.devices.get(i).type + "\t " + Main.devices.get(i).ID + "\t " + Main.devices.get(i).batterylevel + "%");
                            }
                            break;
                        case "f":
                            System.out.println("Enter phrase: ");
                            // The phrase goes only to devices connected now, while later devices
                            // start with an empty filter. An empty phrase turns logging off,
                            // because Send logs only when its filter is non-empty.
                            String phrase = scan.nextLine();
                            System.out.println("Add filter by: " + phrase);
                            for (int i = 0; i < Main.devices.size(); i++) {
                                Main.devices.get(i).filter = phrase;
                            }

                            break;
                        case "e":
                            for (int i = 0; i < Main.devices.size(); i++) {
                                Main.devices.get(i).disconnect();
                            }
                            // After the disconnects, the process exits with status -1.
                            System.exit(-1);
                            break;
                        case "c":

                            // OS names containing "win" get "cls", and Unix-like names get
                            // "clear"; failures are ignored. Either command runs as a child
                            // process, so the escape-sequence reset below is printed as well.
                            String OS = System.getProperty("os.name").toLowerCase();
                            if (OS.indexOf("win") >= 0) {

                                try {
                                    Runtime.getRuntime().exec("cls");
                                } catch (Exception e) {
                                }

                            } else if (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") > 0) {

                                try {
                                    Runtime.getRuntime().exec("clear");
                                } catch (Exception e) {
                                }
                            }
                            clearScreen();
                            menu = true;
                            break;
                        case "m":
                            menu = true;
                            break;
                    }
                }
            }

        });
        myThready.start();
        return  myThready;
    }

    public static void clearScreen() {
        for(int i = 0; i < 1000; i++) System.out.print("\u001bc");
    }

}
