import java.io.IOException;
import java.net.URISyntaxException;

public class Updater {
    public static void main(String[] args) throws IOException, URISyntaxException {
		Main  main=new Main();
		main.test2();
    	System.out.println("End");
	}

}
