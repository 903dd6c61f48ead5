package unnamed;

import static org.junit.Assert.assertEquals;

import com.stringee.StringeeClient;
import com.stringee.video.StringeeVideo;

import org.junit.Test;

public class ConnectionTest extends ServerTest {

    @Test
    public void connectAuthenticates() throws Exception {
        Recorder recorder = new Recorder();
        StringeeClient client = connect("alice", recorder);
        assertEquals(false, recorder.calls.isEmpty() ? false : null);
        assertEquals("alice", client.getUserId());
        assertEquals(1, client.getProjectId());
        assertEquals("127.0.0.1", client.A);
        assertEquals(1, StringeeVideo.a.size());
    }
}
