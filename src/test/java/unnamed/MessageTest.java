/*
 * Exercises messaging between the users alice and bob in one conversation, plus one group that
 * adds carol. A conversation is created before every test. The helpers turn each asynchronous call
 * into a blocking step: send waits for the "sent" status and then a conversation UPDATE, received
 * takes bob's message INSERT and then his conversation UPDATE, and load fetches before reading up
 * to ten messages. Every wait on a Recorder consumes the calls it skips, so tests pair each send
 * with a received to keep bob's queue in step with alice's messages. Store checks come after
 * settle, so queued work has run before rows are read.
 */
package unnamed;

import static com.stringee.messaging.StringeeChange.Type.DELETE;
import static com.stringee.messaging.StringeeChange.Type.INSERT;
import static com.stringee.messaging.StringeeChange.Type.UPDATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.stringee.StringeeClient;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.Message;
import com.stringee.messaging.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;

public class MessageTest extends ChatTest {
    /**
     * Created afresh by talk before each test; every helper and test works on its id.
     */
    Conversation conversation;

    @Before
    public void talk() throws Exception {
        // alice creates it with bob, and bob then fetches it by id, so both clients hold it before
        // any test starts sending.
        conversation = create(alice, false, "bob");
        fetch(bob, conversation.id);
    }

    /** alice sends; returns when her conversation has been fetched again after the reply. */
    Message send(Message message) throws Exception {
        // The status is awaited by name before the conversation UPDATE is taken, so a send whose
        // status never arrives ends in a timeout here rather than in a later assertion.
        conversation.sendMessage(alice, message, results.status("sent"));
        results.await("sent");
        ra.change(UPDATE, Conversation.class);
        return message;
    }

    /** The next message bob receives; returns when he has fetched the conversation after it. */
    Message received() throws Exception {
        // The INSERT of the message is awaited before the conversation UPDATE; change discards any
        // other events in between, so swapping these two waits would skip the INSERT.
        Message message = rb.change(INSERT, Message.class);
        rb.change(UPDATE, Conversation.class);
        return message;
    }

    List<Message> load(StringeeClient client) throws Exception {
        // Fetches first, then asks for at most 10 of the latest messages; the tests expect the
        // list handed to "loaded" oldest first.
        fetch(client, conversation.id);
        conversation.getLastMessages(client, 10, results.callback("loaded"));
        return results.value("loaded");
    }

    static List<Message.State> states(List<Message> messages) {
        // Keeps list order, so a test can compare states position by position, oldest message
        // first.
        return messages.stream().map(Message::getState).collect(Collectors.toList());
    }

    int stored(String localId) {
        // Counts rows in the messages table with this local id: 1 while the local copy exists, 0
        // once it is removed; try-with-resources closes the cursor even if getCount throws.
        try (Cursor cursor = store().database.rawQuery("SELECT 1 FROM messages WHERE local_id = ?", new String[]{localId})) {
            return cursor.getCount();
        }
    }

    @Test
    public void sendReachesTheOtherParticipant() throws Exception {
        Message sent = send(new Message("hello"));
        // Both checks sit in one List.of comparison so a failure shows every value; List.of throws
        // NullPointerException instead if any getter gives null. The first message of a fresh
        // conversation is expected to get sequence 1.
        assertEquals(List.of(Message.State.SENT, 1L), List.of(sent.getState(), sent.sequence));
        Message got = received();
        // bob's copy keeps alice's server id, but is of type RECEIVE, already DELIVERED, with
        // alice as sender.
        assertEquals(List.of(sent.getId(), "hello", "alice", Message.MsgType.RECEIVE, Message.State.DELIVERED),
                List.of(got.getId(), got.getText(), got.sender.getUserId(), got.msgType, got.getState()));
        // Both clients settle so their store writes are done before rows are read; each user's row
        // is looked up under their own user id, and alice's keeps the local id her client gave it.
        settle(alice);
        settle(bob);
        assertEquals(sent.getLocalId(), store().getMessage(conversation.id, sent.getId(), "alice").getLocalId());
        assertEquals("hello", store().getMessage(conversation.id, sent.getId(), "bob").getText());
    }

    @Test
    public void failedSendRemovesTheLocalCopy() throws Exception {
        // The conversation is ended first, so the send that follows is refused.
        conversation.end(alice, results.status("ended"));
        results.await("ended");
        CountDownLatch held = hold(alice);
        Message message = new Message("too late");
        conversation.sendMessage(alice, message, results.status("sent"));
        // The row is counted after this no-op on g() has run and while the latch from hold is
        // still up: the local copy exists (count 1) before the refusal is handled.
        alice.g().submit(() -> null).get();
        assertEquals(1, stored(message.getLocalId()));
        // Once the latch is released the expected order is: the error on "sent" with code 8, a
        // DELETE change carrying an equal message, and, after alice settles, no row left.
        held.countDown();
        assertError(8, "Failed to send a message", "sent");
        assertEquals(message, ra.change(DELETE, Message.class));
        settle(alice);
        assertEquals(0, stored(message.getLocalId()));
    }

    @Test
    public void loadGivesStatesFromTheStoredSequences() throws Exception {
        send(new Message("one"));
        Message read = received();
        send(new Message("two"));
        received();
        // bob reports state 2 for the first message only; "two" is left as received, so the two
        // messages are expected to differ in state.
        MessageSender.sendMessageState(bob, MessageSender.nextRequestId(), read, 2);
        List<Message> bobs = load(bob);
        // bob's list was loaded before "three"; with bob held while it is sent and alice loads,
        // her list is expected as READ, DELIVERED, SENT, oldest first.
        CountDownLatch bobAway = hold(bob);
        send(new Message("three"));
        List<Message> alices = load(alice);
        bobAway.countDown();
        assertEquals(List.of(Message.State.READ, Message.State.DELIVERED, Message.State.SENT), states(alices));
        assertEquals(List.of(Message.State.READ, Message.State.DELIVERED), states(bobs));
        // alice's copy of her own message is of type SEND, while bob's copy of the same message is
        // of type RECEIVE.
        assertEquals(List.of("one", Message.MsgType.SEND), List.of(alices.get(0).getText(), alices.get(0).msgType));
        assertEquals(Message.MsgType.RECEIVE, bobs.get(0).msgType);
    }

    @Test
    public void editReachesTheOtherParticipant() throws Exception {
        Message message = send(new Message("helo"));
        received();
        // The edit reaches both sides as message UPDATEs; bob also gets a conversation UPDATE
        // whose last message is the edited one, since "helo" was the latest.
        message.edit(alice, "hello", results.status("edited"));
        results.await("edited");
        assertEquals("hello", ra.change(UPDATE, Message.class).getText());
        assertEquals("hello", rb.change(UPDATE, Message.class).getText());
        assertEquals("hello", rb.change(UPDATE, Conversation.class).getLastMessage().getText());
        settle(alice);
        settle(bob);
        assertEquals("hello", store().getMessage(conversation.id, message.getId(), "alice").getText());
        assertEquals("hello", store().getMessage(conversation.id, message.getId(), "bob").getText());
    }

    @Test
    public void deletingTheLastMessageRebuildsThePreview() throws Exception {
        Message first = send(new Message("first"));
        received();
        Message last = send(new Message("last"));
        received();
        settle(alice);
        // Deleting the latest message makes both clients rebuild the preview from the one before:
        // alice's UPDATE carries lastMessageText "first", bob's a last message with that text, and
        // alice's stored conversation agrees once she settles.
        conversation.deleteMessages(alice, List.of(last), results.status("deleted"));
        results.await("deleted");
        assertEquals(last.getId(), ra.change(DELETE, Message.class).getId());
        assertEquals("first", ra.change(UPDATE, Conversation.class).lastMessageText);
        assertEquals(last.getId(), rb.change(DELETE, Message.class).getId());
        assertEquals("first", rb.change(UPDATE, Conversation.class).getLastMessage().getText());
        settle(alice);
        assertNull(store().getMessage(conversation.id, last.getId(), "alice"));
        assertEquals("first", store().getConversation(conversation.id, "alice").getLastMessage().getText());

        // Deleting the only remaining message leaves nothing to rebuild from: the preview text is
        // expected as "" and the last message as type NOTIFICATION.
        conversation.deleteMessages(alice, List.of(first), results.status("deleted"));
        results.await("deleted");
        Conversation empty = ra.change(UPDATE, Conversation.class);
        assertEquals(List.of("", Message.Type.NOTIFICATION), List.of(empty.lastMessageText, empty.getLastMessage().type));
    }

    @Test
    public void pinAndUnpin() throws Exception {
        Message message = send(new Message("look"));
        received();
        // First pass pins and second unpins: pinnedMsgId is expected as the message id after the
        // first and "" after the second, on both clients and in bob's stored conversation.
        for (boolean pin : new boolean[]{true, false}) {
            message.pinOrUnpin(alice, pin, results.status("pinned"));
            results.await("pinned");
            String pinned = pin ? message.getId() : "";
            assertEquals(pinned, ra.change(UPDATE, Conversation.class).pinnedMsgId);
            assertEquals(pinned, rb.change(UPDATE, Conversation.class).pinnedMsgId);
        }
        settle(bob);
        assertEquals("", store().getConversation(conversation.id, "bob").pinnedMsgId);

        // the server's refusal reaches the listener: pinning a deleted message
        conversation.deleteMessages(alice, List.of(message), results.status("deleted"));
        results.await("deleted");
        message.pinOrUnpin(alice, true, results.status("pinned"));
        assertEquals("pinned.error[6, Message not found]", results.await("pinned.error").toString());
    }

    @Test
    public void endTypingReachesTheOthers() throws Exception {
        // A group of three; only bob fetches it, yet rc is also expected to hear the end of
        // typing.
        Conversation group = create(alice, true, "bob", "carol");
        fetch(bob, group.id);
        group.endTyping(alice, results.status("typed"));
        results.await("typed");
        for (Recorder recorder : List.of(rb, rc)) {
            // Each other member is told the conversation as args[0] and the user as args[1].
            Call call = recorder.await("onEndTyping");
            assertEquals(group.id, ((Conversation) call.args[0]).id);
            assertEquals("alice", ((User) call.args[1]).getUserId());
        }
        // ra must get no onEndTyping within 200 ms; none drains every call it polls, matching or
        // not.
        ra.none("onEndTyping", 200);
    }

    static String fields(Message m) {
        // Flattens twelve fields into one string joined by "|", nulls as "", so every field keeps
        // its position and the lists of these strings compare sender against receiver field by
        // field.
        return Stream.of(m.type, m.getFileUrl(), m.getThumbnailUrl(), m.getImageRatio(), m.getDuration(), m.getFileName(), m.getFileLength(),
                m.getLatitude(), m.getLongitude(), m.getContact(), m.getStickerCategory(), m.getStickerName())
                .map(value -> value == null ? "" : value.toString()).collect(Collectors.joining("|"));
    }

    @Test
    public void mediaFieldsOfEachType() throws Exception {
        Message photo = new Message(Message.Type.PHOTO), video = new Message(Message.Type.VIDEO), audio = new Message(Message.Type.AUDIO),
                file = new Message(Message.Type.FILE), location = new Message(Message.Type.LOCATION),
                contact = new Message(Message.Type.CONTACT), sticker = new Message(Message.Type.STICKER);
        // Each type sets only its own fields: photo and video share thumbnail and ratio, video and
        // audio share duration and file name, and file sets its own name and length.
        for (Message message : List.of(photo, video, audio, file)) {
            message.setFileUrl("https://files/" + message.type);
        }
        for (Message message : List.of(photo, video)) {
            message.setThumbnailUrl("https://files/small.png");
            message.setImageRatio(1.5f);
        }
        for (Message message : List.of(video, audio)) {
            message.setDuration(12);
            message.setFileName("clip");
        }
        file.setFileName("f.pdf");
        file.setFileLength(2048);
        location.setLatitude(21.03);
        location.setLongitude(105.85);
        contact.setContact("BEGIN:VCARD\nFN:Carol\nEND:VCARD");
        sticker.setStickerCategory("cats");
        sticker.setStickerName("wave");
        List<String> expected = new ArrayList<>(), pushed = new ArrayList<>();
        // Each send is paired with received so every pushed message lines up with the one sent;
        // bob's loaded list must then match too, and all seven fit within load's limit of 10.
        for (Message message : List.of(photo, video, audio, file, location, contact, sticker)) {
            expected.add(fields(send(message)));
            pushed.add(fields(received()));
        }
        assertEquals(expected, pushed);
        assertEquals(expected, load(bob).stream().map(MessageTest::fields).collect(Collectors.toList()));
    }
}
