package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.stringee.StringeeClient;
import com.stringee.messaging.ChannelType;
import com.stringee.messaging.ChatRequest;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Live chat for agents: requests, answers, timeouts and transfers from the console.
 */
public class LiveChatTest extends ServerTest {
    @Before
    public void agents() {
        // Only these two are agents, so a request never reaches dan.
        server.console("agent alice");
        server.console("agent bob");
    }

    private ChatRequest received(Recorder recorder) throws InterruptedException {
        return recorder.value("onReceiveChatRequest");
    }

    private static String describe(ChatRequest request) {
        // Joins the conversation id, agent id, customer id, customer name, channel type and
        // request type with spaces, in that order.
        return request.convId + " " + request.agentId + " " + request.customerId + " " + request.customerName + " " + request.channelType + " " + request.getRequestType();
    }

    private static String participants(Conversation conversation) {
        List<String> ids = new ArrayList<>();
        for (User user : conversation.getParticipants()) {
            ids.add(user.getUserId());
        }
        // Gives the conversation id and then the participant ids in list order, such as "id
        // [carol, alice]".
        return conversation.id + " " + ids;
    }

    @Test
    public void chatRequestReachesConnectedAgentsAndAnAgentsConnectLoadsIt() throws Exception {
        Recorder alices = new Recorder();
        connect("alice", alices);
        Recorder dans = new Recorder();
        connect("dan", dans);
        server.console("chat-request carol Carol");
        ChatRequest request = received(alices);
        assertEquals(request.convId + " alice carol Carol LIVE_CHAT NORMAL", describe(request));
        // dan is connected but is not an agent, so he gets nothing within 300 ms.
        dans.none("onReceiveChatRequest", 300);

        Recorder bobs = new Recorder();
        StringeeClient bob = connect("bob", bobs);
        // bob connects after the request was made and still receives it, addressed to bob, and
        // keeps it in chatRequests under its convId.
        assertEquals(request.convId + " bob carol Carol LIVE_CHAT NORMAL", describe(received(bobs)));
        assertTrue(bob.chatRequests.containsKey(request.convId));
    }

    @Test
    public void acceptFetchesTheConversationAndTheAgentsOtherDeviceHearsIt() throws Exception {
        Recorder phone = new Recorder();
        StringeeClient alice = connect("alice", phone);
        Recorder laptop = new Recorder();
        connect("alice", laptop);
        server.console("chat-request carol Carol");
        ChatRequest request = received(phone);
        received(laptop);

        // Accepting on the phone gives the conversation with the customer first and alice second;
        // the laptop hears ACCEPTED and the phone hears no such call.
        request.accept(alice, phone.callback("accept"));
        Conversation conversation = phone.value("accept");
        assertEquals(request.convId + " [carol, alice]", participants(conversation));
        assertEquals(ChannelType.LIVE_CHAT, conversation.channelType);
        Object[] handled = laptop.await("onHandleOnAnotherDevice").args;
        assertEquals(request.convId + " " + ChatRequest.State.ACCEPTED, ((ChatRequest) handled[0]).convId + " " + handled[1]);
        phone.none("onHandleOnAnotherDevice", 300);
    }

    @Test
    public void rejectTellsItsListenerAndTheOtherDevice_AnsweredRequestsAreRefused() throws Exception {
        Recorder phone = new Recorder();
        StringeeClient bob = connect("bob", phone);
        Recorder laptop = new Recorder();
        connect("bob", laptop);
        server.console("chat-request carol Carol");
        ChatRequest request = received(phone);

        request.reject(bob, phone.status("reject"));
        phone.await("reject");
        assertEquals(ChatRequest.State.REJECTED, laptop.await("onHandleOnAnotherDevice").args[1]);
        // Rejecting an already rejected request fails with 4.
        request.reject(bob, phone.status("reject"));
        assertEquals("[4, The chat request was rejected.]", Arrays.toString(phone.await("reject.error").args));
    }

    @Test
    public void requestTimesOutUnanswered() throws Exception {
        Recorder alices = new Recorder();
        StringeeClient alice = connect("alice", alices);
        server.console("chat-request carol Carol");
        ChatRequest request = received(alices);
        // After the console timeout, alice gets onTimeoutAnswerChat with timedOut set, and
        // accepting afterwards fails with 4.
        server.console("chat-timeout " + request.convId);
        ChatRequest timedOut = alices.value("onTimeoutAnswerChat");
        assertTrue(timedOut.convId.equals(request.convId) && timedOut.timedOut);
        request.accept(alice, alices.callback("accept"));
        assertEquals("[4, The chat request was timed out.]", Arrays.toString(alices.await("accept.error").args));
    }

    @Test
    public void servingAgentTransfersTheConversation() throws Exception {
        Recorder alices = new Recorder();
        StringeeClient alice = connect("alice", alices);
        Recorder bobs = new Recorder();
        StringeeClient bob = connect("bob", bobs);
        server.console("chat-request carol Carol");
        ChatRequest request = received(alices);
        request.accept(alice, alices.callback("accept"));
        alices.await("accept");

        // The transfer reaches bob as a TRANSFER request, and accepting it adds bob after carol
        // and alice.
        server.console("chat-transfer " + request.convId + " alice bob");
        ChatRequest transfer = bobs.value("onReceiveTransferChatRequest");
        assertEquals(request.convId + " bob carol Carol LIVE_CHAT TRANSFER", describe(transfer));
        transfer.accept(bob, bobs.callback("accept"));
        assertEquals(request.convId + " [carol, alice, bob]", participants(bobs.value("accept")));
    }

    @Test
    public void conversationNobodyTookTimesOutOfTheQueue() throws Exception {
        Recorder carols = new Recorder();
        connect("carol", carols);
        Recorder alices = new Recorder();
        connect("alice", alices);
        server.console("chat-request carol Carol");
        ChatRequest request = received(alices);
        // The customer gets the conversation with herself as its only participant, and the agent
        // holding the request gets onTimeoutAnswerChat.
        server.console("queue-timeout " + request.convId);
        Conversation conversation = carols.value("onTimeoutInQueue");
        assertEquals(request.convId + " [carol]", participants(conversation));
        alices.await("onTimeoutAnswerChat");
    }

    @Test
    public void pendingListDeliversNormalAndTransferRequests_EmptyListIsMinus3() throws Exception {
        Recorder alices = new Recorder();
        StringeeClient alice = connect("alice", alices);
        alice.getChatRequests(alices.callback("list"));
        // With no pending request, the list fails with -3.
        assertEquals("[-3, No chat request found.]", Arrays.toString(alices.await("list.error").args));

        server.console("chat-request carol Carol");
        ChatRequest first = received(alices);
        first.accept(alice, alices.callback("accept"));
        alices.await("accept");
        // The transfer and a second request are made while bob is offline; on connecting, bob
        // receives both, one as TRANSFER and one as NORMAL.
        server.console("chat-transfer " + first.convId + " alice bob");
        server.console("chat-request erin Erin");
        String second = received(alices).convId;
        Recorder bobs = new Recorder();
        connect("bob", bobs);
        assertEquals(first.convId + " bob carol Carol LIVE_CHAT TRANSFER", describe(bobs.value("onReceiveTransferChatRequest")));
        assertEquals(second + " bob erin Erin LIVE_CHAT NORMAL", describe(received(bobs)));
    }

    @Test
    public void timeoutsForRequestsOrConversationsTheAgentDoesNotHaveAreIgnored() throws Exception {
        Recorder alices = new Recorder();
        StringeeClient alice = connect("alice", alices);
        server.console("chat-request carol Carol");
        ChatRequest request = received(alices);
        // frames as a server might send them to a device that does not hold the request
        server.push("alice", null, MessageType.CHAT_REQUEST_TIMEOUT_PUSH, new JSONObject().put("convId", "conv-unknown"));
        // alice is not a participant of the queued conversation: it cannot be fetched
        server.push("alice", null, MessageType.CONVERSATION_QUEUE_TIMEOUT_PUSH, new JSONObject().put("convId", request.convId));
        // the fetch goes out before this round trip, so its answer is handled first
        settle(alice);
        Recorder list = new Recorder();
        alice.getChatRequests(list.callback("list"));
        // Waiting for this reply after settle means both pushes above have been handled before the
        // recorded calls are checked.
        list.await("list");
        settle(alice);
        // None of the calls recorded for alice may be a timeout, and the request she holds stays
        // not timed out.
        for (Call call : alices.calls) {
            assertTrue(call.toString(), !call.name.startsWith("onTimeout"));
        }
        assertTrue(!request.timedOut);
    }
}
