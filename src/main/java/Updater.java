/*
 * Runs the whole copy once by constructing Main and calling update.
 */
import java.io.IOException;
import java.net.URISyntaxException;

public class Updater {
    public static void main(String[] args) throws IOException, URISyntaxException {
		Main  main=new Main();
		main.update();
    	System.out.println("End");
	}

}
