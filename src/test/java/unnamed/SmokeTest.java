package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;


@RunWith(PhoneRunner.class)
public class SmokeTest {
    @Test
    public void runs() throws Exception {
        Phone.start();
        Phone.frames(200);
        Phone.press(-5, 5);
        Phone.press(-5, 5);
        Phone.press(-5, 50);
        System.out.println("money " + Phone.game.money + " members " + Phone.game.activeMembers.size());
    }
}
