/*
 * Tests conversation operations across alice, bob and carol: create, fetch, list with last-message
 * states, rename, delete, adding and removing participants, ending, and error replies. Each test
 * calls a client, waits on the named callback in results, and checks the change pushed to each
 * user's recorder. After settle, it reads the row the shared store keeps for that user. list and
 * send are local helpers that wait on "listed" and "sent".
 */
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

    /**
     * Returns the client's conversations as delivered to the "listed" callback.
     */
    List<Conversation> list(StringeeClient client) throws Exception {
        client.getConversationsFromServer(results.callback("listed"));
        return results.value("listed");
    }

    void send(Conversation conversation, String text) throws Exception {
        // Always sends as alice, so the conversation must be one that alice belongs to.
        conversation.sendMessage(alice, new Message(text), results.status("sent"));
        results.await("sent");
    }

    @Test
    public void createGivesTheExistingDistinctConversationAgain() throws Exception {
        Conversation created = create(alice, false, "bob");
        // The creator's own recorder gets an INSERT change with the same id.
        assertEquals(created.id, ra.change(INSERT, Conversation.class).id);
        assertEquals(List.of("alice", "bob"), ids(created.getParticipants()));
        // The creator is listed first, with the ADMIN role, and the stored row names alice as
        // creator.
        assertEquals(User.Role.ADMIN, created.getParticipants().get(0).getRole());
        assertEquals("alice", store().getConversation(created.id, "alice").creator);
        // A non-group create for the same pair, made by bob, returns the existing id, and bob's
        // recorder gets the INSERT. A group create with the same pair gets a new id.
        assertEquals(created.id, create(bob, false, "alice").id);
        assertEquals(created.id, rb.change(INSERT, Conversation.class).id);
        assertNotEquals(created.id, create(alice, true, "bob").id);
    }

    @Test
    public void fetchGivesTheConversationAsTheUserSeesIt() throws Exception {
        Conversation created = create(alice, true, "bob", "carol");
        // bob's fetch of alice's group gives state DEFAULT, all three participants in order, and a
        // stored row owned by bob.
        Conversation bobs = fetch(bob, created.id);
        assertEquals(Conversation.State.DEFAULT, bobs.state);
        assertEquals(List.of("alice", "bob", "carol"), ids(bobs.getParticipants()));
        assertEquals("bob", store().getConversation(created.id, "bob").ownerId);
    }

    @Test
    public void listIsNewestFirstWithTheLastMessageState() throws Exception {
        Conversation withBob = create(alice, false, "bob");
        Conversation withDave = create(alice, false, "dave");
        send(withBob, "hi bob");
        // Waiting for bob's message insert and the conversation change that follows means the
        // message to bob is delivered before the second send.
        rb.change(INSERT, Message.class);
        rb.change(null, Conversation.class);
        send(withDave, "hi dave");
        List<Conversation> list = list(alice);
        // Newest first: the conversation with dave was messaged last, so it comes before the one
        // with bob.
        assertEquals(List.of(withDave.id, withBob.id), list.stream().map(c -> c.id).collect(Collectors.toList()));
        // dave has no connected client, so his message stays SENT, while bob's, already received,
        // is DELIVERED.
        assertEquals(Message.State.SENT, list.get(0).getLastMessage().getState());
        assertEquals(Message.State.DELIVERED, list.get(1).getLastMessage().getState());
        assertEquals("hi bob", list.get(1).getLastMessage().getText());

        Message received = list(bob).get(0).getLastMessage();
        assertEquals(Message.State.DELIVERED, received.getState());
        // bob reports state 2 for the message he received, and both bob's and alice's lists then
        // show READ.
        MessageSender.sendMessageState(bob, MessageSender.nextRequestId(), received, 2);
        assertEquals(Message.State.READ, list(bob).get(0).getLastMessage().getState());
        assertEquals(Message.State.READ, list(alice).get(1).getLastMessage().getState());
        // alice's own received sequence reaching her message leaves it READ, in the list and alone
        MessageSender.sendMessageState(alice, MessageSender.nextRequestId(), list(alice).get(1).getLastMessage(), 1);
        assertEquals(Message.State.READ, list(alice).get(1).getLastMessage().getState());
        assertEquals(Message.State.READ, fetch(alice, withBob.id).getLastMessage().getState());
        settle(alice);
        assertEquals(Message.State.READ, store().getConversation(withBob.id, "alice").getLastMessage().getState());
    }

    @Test
    public void updateRenames() throws Exception {
        Conversation conversation = create(alice, true, "bob");
        // The rename appears in alice's UPDATE change, in her stored row after settle, and in
        // bob's fetch.
        conversation.updateConversation(alice, "renamed", results.status("updated"));
        results.await("updated");
        assertEquals("renamed", ra.change(UPDATE, Conversation.class).getName());
        settle(alice);
        assertEquals("renamed", store().getConversation(conversation.id, "alice").getName());
        assertEquals("renamed", fetch(bob, conversation.id).getName());
    }

    @Test
    public void deleteTakesItOffTheUsersListOnly() throws Exception {
        Conversation conversation = create(alice, false, "bob");
        // Deleting removes the conversation for alice only: a DELETE change, no stored row and an
        // empty list for her, while bob still lists one conversation.
        conversation.delete(alice, results.status("deleted"));
        results.await("deleted");
        assertEquals(conversation.id, ra.change(DELETE, Conversation.class).id);
        settle(alice);
        assertNull(store().getConversation(conversation.id, "alice"));
        assertTrue(list(alice).isEmpty());
        assertEquals(1, list(bob).size());
    }

    @Test
    public void addParticipants() throws Exception {
        Conversation conversation = create(alice, true, "bob");
        // bob is already a participant, so only carol is reported as added. The UPDATE lists
        // alice, bob and carol, and carol can fetch the conversation with state DEFAULT.
        conversation.addParticipants(alice, users("carol", "bob"), results.callback("added"));
        assertEquals(List.of("carol"), ids(results.value("added")));
        assertEquals(List.of("alice", "bob", "carol"), ids(ra.change(UPDATE, Conversation.class).getParticipants()));
        assertEquals(Conversation.State.DEFAULT, fetch(carol, conversation.id).state);
    }

    @Test
    public void removeParticipantsAndOneself() throws Exception {
        Conversation conversation = create(alice, true, "bob", "carol");
        Recorder rb2 = new Recorder();
        // bob2 is a second device of bob, so its handling writes to the same store rows as bob's.
        StringeeClient bob2 = connect("bob", rb2);
        Conversation bobs = fetch(bob, conversation.id);
        fetch(carol, conversation.id);
        // the clients of this process share one store, where a device that leaves a
        // conversation deletes all its participants: the leaving device takes its push last
        CountDownLatch carolHeld = hold(carol);
        conversation.removeParticipants(alice, users("carol"), results.callback("removed"));
        assertEquals(List.of("carol"), ids(results.value("removed")));
        assertEquals(List.of("alice", "bob"), ids(ra.change(UPDATE, Conversation.class).getParticipants()));
        assertEquals(List.of("alice", "bob"), ids(rb.change(UPDATE, Conversation.class).getParticipants()));
        // Because carol is released only after alice and bob have seen their UPDATEs, the DELETE
        // carol handles comes after them.
        carolHeld.countDown();
        assertEquals(conversation.id, rc.change(DELETE, Conversation.class).id);
        rb2.change(UPDATE, Conversation.class);
        // Settling bob2 on the removal's UPDATE keeps that push out of the queue that the next
        // hold blocks.
        settle(bob2);

        // While bob2 is held, bob leaves: bob gets an UPDATE with state LEFT and his stored row
        // reads LEFT. Once released, bob2 handles a DELETE and bob's row is gone.
        CountDownLatch hold = hold(bob2);
        bobs.removeParticipants(bob, users("bob"), results.callback("left"));
        results.await("left");
        assertEquals(Conversation.State.LEFT, rb.change(UPDATE, Conversation.class).state);
        settle(bob);
        assertEquals(Conversation.State.LEFT, store().getConversation(conversation.id, "bob").state);
        hold.countDown();
        assertEquals(conversation.id, rb2.change(DELETE, Conversation.class).id);
        settle(bob2);
        assertNull(store().getConversation(conversation.id, "bob"));
    }

    @Test
    public void endTellsEveryParticipant() throws Exception {
        Conversation conversation = create(alice, false, "bob");
        fetch(bob, conversation.id);
        conversation.end(alice, results.status("ended"));
        results.await("ended");
        // Both participants, sender included, get onConversationEnded with the conversation and
        // alice as the user who ended it.
        for (Recorder recorder : List.of(ra, rb)) {
            Call ended = recorder.await("onConversationEnded");
            assertEquals(conversation.id, ((Conversation) ended.args[0]).id);
            assertEquals("alice", ((User) ended.args[1]).getUserId());
        }
        settle(bob);
        // After settle, bob's stored row reports the conversation as ended.
        assertTrue(store().getConversation(conversation.id, "bob").isEnded());
    }

    @Test
    public void errorRepliesReachTheListener() throws Exception {
        // This create, with two other users and the fourth argument true, is answered with error
        // 9.
        alice.createConversation(users("bob", "carol"), "x", false, true, results.callback("created"));
        assertError(9, "Failed to create a conversation", "created");
        Conversation conversation = create(alice, true, "bob");
        carol.getConversationFromServer(conversation.id, results.callback("fetched"));
        // carol was never added to this group, so her fetch fails with -3.
        assertError(-3, "No conversation found.", "fetched");
        Conversation bobs = fetch(bob, conversation.id);
        // bob is a participant but not the creator, so he can add carol but removing her fails
        // with 5.
        bobs.addParticipants(bob, users("carol"), results.callback("added"));
        results.await("added");
        bobs.removeParticipants(bob, users("carol"), results.callback("removed"));
        assertError(5, "Only an admin can remove other participants", "removed");
        bobs.removeParticipants(bob, users("bob"), results.callback("left"));
        results.await("left");
        // Once bob has left, renaming, adding and ending each fail with code 4.
        bobs.updateConversation(bob, "x", results.status("updated"));
        assertError(4, "Failed to update the conversation.", "updated");
        bobs.addParticipants(bob, users("dave"), results.callback("added"));
        assertError(4, "Not a participant of the conversation", "added");
        bobs.end(bob, results.status("ended"));
        assertError(4, "Not a participant of the conversation", "ended");
    }
}
