/*
 * MIDlet lifecycle entry: it builds one TacticalCanvas and loads its logo, then starts, shows and
 * sets up the game on the first startApp only. On exit it stops the canvas, closes the campaign's
 * record store and tells the platform the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JaniceMain extends MIDlet{

    public Display display;
  
    private TacticalCanvas canvas;
    
    private  boolean started;

    public JaniceMain()
    {                
        canvas = new TacticalCanvas(this);

        canvas.loadDeveloperLogo();
        
        started=false;
    }
    
    public void startApp(){
       
        // startApp also runs again on resume after a pause, so the flag keeps the setup steps to
        // the first call.
        if(!started){
          
          display = Display.getDisplay(this);

          canvas.startGame();

          started=true;

          display.setCurrent(canvas);

          canvas.loadIntroImage();

          canvas.initGame();

          canvas.menuReady=true;
        }
        else
        {
          display.setCurrent(canvas);
        }
    }

    public void pauseApp(){}

    public void destroyApp(boolean unconditional){

        canvas.campaign.closeStore();
    }

    public void exit() {

        canvas.running=false;

        destroyApp(false);

	notifyDestroyed();
    }
}
