// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Messages by class and id. With no transport here, a sent message is encoded, decoded again and the copy handed
 * to its handler at once, with a context naming the direction and (toward the server) the sending player.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);
    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byClass = new LinkedHashMap<>();
    private final Map<Integer, Message<?>> byId = new LinkedHashMap<>();
    /**
     * Unlike Forge, sendToServer takes the sender from this supplier, so getSender stays null
     * until setLocalSender is called.
     */
    private Supplier<ServerPlayer> localSender = () -> null;

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    private record Message<M>(int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    /**
     * Runtime exceptions from encoding, decoding or the handler are logged here and do not reach
     * the sender.
     */
    private <M> void deliver(M message, NetworkDirection way, ServerPlayer sender) {
        @SuppressWarnings("unchecked") Message<M> m = (Message<M>) find(message);
        if (m.direction() != null && m.direction() != way) {
            LOGGER.error("Message {} refused: registered {} but sent {}", message.getClass().getName(), m.direction(), way);
            return;
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            encodeMessage(message, buffer);
            @SuppressWarnings("unchecked") M copy = (M) decodeMessage(buffer);
            NetworkEvent.Context context = new NetworkEvent.Context(way, sender);
            m.handler().accept(copy, () -> context);
        } catch (RuntimeException e) {
            LOGGER.error("Error handling message {}", message.getClass().getName(), e);
        } finally {
            buffer.release();
        }
    }

    /** Writes the message as it travels: its id, then its encoder's bytes. */
    @SuppressWarnings("unchecked")
    public <M> void encodeMessage(M message, FriendlyByteBuf target) {
        Message<M> m = (Message<M>) find(message);
        target.writeByte(m.id());
        m.encoder().accept(message, target);
    }

    /** Reads a message written by encodeMessage, with the decoder registered under its id. */
    public Object decodeMessage(FriendlyByteBuf source) {
        Message<?> m = byId.get((int) source.readUnsignedByte());
        if (m == null) throw new IllegalArgumentException("Unknown message id on channel " + name);
        return m.decoder().apply(source);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) { return new MessageBuilder<>(type, id, direction); }

    /** Who sendToServer speaks for (the local client's player); none by default. */
    public void setLocalSender(Supplier<ServerPlayer> sender) { localSender = sender; }

    public int messageCount() { return byId.size(); }

    private Message<?> find(Object message) {
        Message<?> m = byClass.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        return m;
    }

    public <M> void sendToServer(M message) { deliver(message, NetworkDirection.PLAY_TO_SERVER, localSender.get()); }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        find(message);
        // The handler runs once per recipient, always with a null sender; with no recipients the
        // message is only checked as registered.
        for (ServerPlayer ignored : target.players().get()) deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        MessageBuilder(Class<M> type, int id, NetworkDirection direction) { this.type = type; this.id = id; this.direction = direction; }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }

        /** Handled on the main thread; the packet counts as handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            // Forge enqueues the handler onto the main thread; this calls it at once, on the
            // sending thread.
            this.handler = (message, context) -> {
                handler.accept(message, context);
                context.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            if (byId.containsKey(id)) throw new IllegalArgumentException("Duplicate message id " + id + " on channel " + name);
            // Forge leaves encoder and decoder optional; here a missing one throws.
            if (encoder == null || decoder == null || handler == null) throw new IllegalStateException("Message " + type.getName() + " needs encoder, decoder and consumer");
            Message<M> m = new Message<>(id, direction, encoder, decoder, handler);
            byClass.put(type, m);
            byId.put(id, m);
        }
    }
}
