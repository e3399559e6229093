/*
 * Checks that CallbackChatMemoryStore hands every kind of chat message to the host callbacks and
 * reads it back unchanged, and that deleting reaches the delete handler only when one is given.
 */
package lordaro.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import lordaro.Var;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CallbackChatMemoryStoreTest {

  @Test
  void everyMessageKindSurvivesTheRoundTrip() {
    List<Object> stored = new ArrayList<>();
    List<String> loadedIds = new ArrayList<>();
    // The update handler appends to the same list the get handler returns, so reading back returns
    // exactly what was written. "chat-1" is the id the store is built with.
    CallbackChatMemoryStore store = new CallbackChatMemoryStore(
        id -> {
          loadedIds.add(id.getObjectAsString());
          return Var.valueOf(stored);
        },
        messages -> stored.addAll(messages.getObjectAsList()), null, "chat-1");
    ToolExecutionRequest request =
        ToolExecutionRequest.builder().id("call_1").name("upper").arguments("{\"text\":\"hi\"}").build();
    // Covers each message kind in a tool round: system, user, an AI message holding a tool
    // request, its result, and a plain AI answer.
    List<ChatMessage> history = List.of(
        SystemMessage.from("Be brief"),
        UserMessage.from("upper hi"),
        AiMessage.from(List.of(request)),
        ToolExecutionResultMessage.from(request, "HI"),
        AiMessage.from("HI"));

    store.updateMessages("chat-1", history);

    assertEquals(history, store.getMessages("chat-1"));
    // The get handler ran once, with the id that was asked for.
    assertEquals(List.of("chat-1"), loadedIds);
  }

  @Test
  void deleteCallsTheHandlerWithItsIdAndNothingWithoutOne() {
    List<String> deleted = new ArrayList<>();
    // The handler receives the id passed to deleteMessages, "chat-2", not the store's own
    // "chat-1". With a null delete handler the call does nothing and does not throw.
    new CallbackChatMemoryStore(
        id -> null, messages -> { }, id -> deleted.add(id.getObjectAsString()), "chat-1")
        .deleteMessages("chat-2");
    new CallbackChatMemoryStore(id -> null, messages -> { }, null, "chat-1").deleteMessages("chat-3");

    assertEquals(List.of("chat-2"), deleted);
  }
}
