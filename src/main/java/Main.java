import java.util.ArrayList;

public class Main {
    /*  connected devices, in the order they connected  */
    public static ArrayList<Device> devices = new ArrayList<Device>();

    public static void main(String[] args) {
        // Port from the first argument, else 8080; a non-number throws.
        new Network(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }
}
