package unnamed;

import static com.stringee.messaging.StringeeChange.Type.DELETE;
import static com.stringee.messaging.StringeeChange.Type.INSERT;
import static com.stringee.messaging.StringeeChange.Type.UPDATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.stringee.StringeeClient;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.Message;
import com.stringee.messaging.User;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.Test;

public class ConversationTest extends ChatTest {

    List<Conversation> list(StringeeClient client) throws Exception {
        client.getConversationsFromServer(results.callback("listed"));
        return results.value("listed");
    }

    void send(Conversation conversation, String text) throws Exception {
        conversation.sendMessage(alice, new Message(text), results.status("sent"));
        results.await("sent");
    }

    @Test
    public void createGivesTheExistingDistinctConversationAgain() throws Exception {
        Conversation created = create(alice, false, "bob");
        assertEquals(created.c, ra.change(INSERT, Conversation.class).c);
        assertEquals(List.of("alice", "bob"), ids(created.getParticipants()));
        assertEquals(User.Role.ADMIN, created.getParticipants().get(0).getRole());
        assertEquals("alice", store().getConversation(created.c, "alice").n);
        assertEquals(created.c, create(bob, false, "alice").c);
        assertEquals(created.c, rb.change(INSERT, Conversation.class).c);
        assertNotEquals(created.c, create(alice, true, "bob").c);
    }

    @Test
    public void fetchGivesTheConversationAsTheUserSeesIt() throws Exception {
        Conversation created = create(alice, true, "bob", "carol");
        Conversation bobs = fetch(bob, created.c);
        assertEquals(Conversation.State.DEFAULT, bobs.o);
        assertEquals(List.of("alice", "bob", "carol"), ids(bobs.getParticipants()));
        assertEquals("bob", store().getConversation(created.c, "bob").j);
    }

    @Test
    public void listIsNewestFirstWithTheLastMessageState() throws Exception {
        Conversation withBob = create(alice, false, "bob");
        Conversation withDave = create(alice, false, "dave");
        send(withBob, "hi bob");
        rb.change(INSERT, Message.class);
        rb.change(null, Conversation.class);
        send(withDave, "hi dave");
        List<Conversation> list = list(alice);
        assertEquals(List.of(withDave.c, withBob.c), list.stream().map(c -> c.c).collect(Collectors.toList()));
        assertEquals(Message.State.SENT, list.get(0).getLastMessage().getState());
        assertEquals(Message.State.DELIVERED, list.get(1).getLastMessage().getState());
        assertEquals("hi bob", list.get(1).getLastMessage().getText());

        Message received = list(bob).get(0).getLastMessage();
        assertEquals(Message.State.DELIVERED, received.getState());
        MessageSender.sendMessageState(bob, MessageSender.nextRequestId(), received, 2);
        assertEquals(Message.State.READ, list(bob).get(0).getLastMessage().getState());
        assertEquals(Message.State.READ, list(alice).get(1).getLastMessage().getState());
        // alice's own received sequence reaching her message leaves it READ, in the list and alone
        MessageSender.sendMessageState(alice, MessageSender.nextRequestId(), list(alice).get(1).getLastMessage(), 1);
        assertEquals(Message.State.READ, list(alice).get(1).getLastMessage().getState());
        assertEquals(Message.State.READ, fetch(alice, withBob.c).getLastMessage().getState());
        settle(alice);
        assertEquals(Message.State.READ, store().getConversation(withBob.c, "alice").getLastMessage().getState());
    }

    @Test
    public void updateRenames() throws Exception {
        Conversation conversation = create(alice, true, "bob");
        conversation.updateConversation(alice, "renamed", results.status("updated"));
        results.await("updated");
        assertEquals("renamed", ra.change(UPDATE, Conversation.class).getName());
        settle(alice);
        assertEquals("renamed", store().getConversation(conversation.c, "alice").getName());
        assertEquals("renamed", fetch(bob, conversation.c).getName());
    }

    @Test
    public void deleteTakesItOffTheUsersListOnly() throws Exception {
        Conversation conversation = create(alice, false, "bob");
        conversation.delete(alice, results.status("deleted"));
        results.await("deleted");
        assertEquals(conversation.c, ra.change(DELETE, Conversation.class).c);
        settle(alice);
        assertNull(store().getConversation(conversation.c, "alice"));
        assertTrue(list(alice).isEmpty());
        assertEquals(1, list(bob).size());
    }

    @Test
    public void addParticipants() throws Exception {
        Conversation conversation = create(alice, true, "bob");
        conversation.addParticipants(alice, users("carol", "bob"), results.callback("added"));
        assertEquals(List.of("carol"), ids(results.value("added")));
        assertEquals(List.of("alice", "bob", "carol"), ids(ra.change(UPDATE, Conversation.class).getParticipants()));
        assertEquals(Conversation.State.DEFAULT, fetch(carol, conversation.c).o);
    }

    @Test
    public void removeParticipantsAndOneself() throws Exception {
        Conversation conversation = create(alice, true, "bob", "carol");
        Recorder rb2 = new Recorder();
        StringeeClient bob2 = connect("bob", rb2);
        Conversation bobs = fetch(bob, conversation.c);
        fetch(carol, conversation.c);
        // the clients of this process share one store, where a device that leaves a
        // conversation deletes all its participants: the leaving device takes its push last
        CountDownLatch carolHeld = hold(carol);
        conversation.removeParticipants(alice, users("carol"), results.callback("removed"));
        assertEquals(List.of("carol"), ids(results.value("removed")));
        assertEquals(List.of("alice", "bob"), ids(ra.change(UPDATE, Conversation.class).getParticipants()));
        assertEquals(List.of("alice", "bob"), ids(rb.change(UPDATE, Conversation.class).getParticipants()));
        carolHeld.countDown();
        assertEquals(conversation.c, rc.change(DELETE, Conversation.class).c);
        rb2.change(UPDATE, Conversation.class);
        settle(bob2);

        CountDownLatch hold = hold(bob2);
        bobs.removeParticipants(bob, users("bob"), results.callback("left"));
        results.await("left");
        assertEquals(Conversation.State.LEFT, rb.change(UPDATE, Conversation.class).o);
        settle(bob);
        assertEquals(Conversation.State.LEFT, store().getConversation(conversation.c, "bob").o);
        hold.countDown();
        assertEquals(conversation.c, rb2.change(DELETE, Conversation.class).c);
        settle(bob2);
        assertNull(store().getConversation(conversation.c, "bob"));
    }

    @Test
    public void endTellsEveryParticipant() throws Exception {
        Conversation conversation = create(alice, false, "bob");
        fetch(bob, conversation.c);
        conversation.end(alice, results.status("ended"));
        results.await("ended");
        for (Recorder recorder : List.of(ra, rb)) {
            Call ended = recorder.await("onConversationEnded");
            assertEquals(conversation.c, ((Conversation) ended.args[0]).c);
            assertEquals("alice", ((User) ended.args[1]).getUserId());
        }
        settle(bob);
        assertTrue(store().getConversation(conversation.c, "bob").isEnded());
    }

    @Test
    public void errorRepliesReachTheListener() throws Exception {
        alice.createConversation(users("bob", "carol"), "x", false, true, results.callback("created"));
        assertError(9, "Failed to create a conversation", "created");
        Conversation conversation = create(alice, true, "bob");
        carol.getConversationFromServer(conversation.c, results.callback("fetched"));
        assertError(-3, "No conversation found.", "fetched");
        Conversation bobs = fetch(bob, conversation.c);
        bobs.addParticipants(bob, users("carol"), results.callback("added"));
        results.await("added");
        bobs.removeParticipants(bob, users("carol"), results.callback("removed"));
        assertError(5, "Only an admin can remove other participants", "removed");
        bobs.removeParticipants(bob, users("bob"), results.callback("left"));
        results.await("left");
        bobs.updateConversation(bob, "x", results.status("updated"));
        assertError(4, "Failed to update the conversation.", "updated");
        bobs.addParticipants(bob, users("dave"), results.callback("added"));
        assertError(4, "Not a participant of the conversation", "added");
        bobs.end(bob, results.status("ended"));
        assertError(4, "Not a participant of the conversation", "ended");
    }
}
