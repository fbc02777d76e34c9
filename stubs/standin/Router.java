// Stand-in for a network device: a router on loopback whose configuration is a file.
package standin;

public class Router {
    public static void main(String[] args) {
        System.out.println("not yet");
    }
}
