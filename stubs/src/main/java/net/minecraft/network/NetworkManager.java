// Stand-in for Minecraft 1.8.9's NetworkManager: a netty EmbeddedChannel with a "packet_handler", drained by the console host.
package net.minecraft.network;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.client.Minecraft;
import net.minecraft.util.IChatComponent;

public class NetworkManager {
    /** The mod finds this field by its type and adds outbound handlers before "packet_handler". */
    private final Channel field_150746_k = new EmbeddedChannel();
    private final SocketAddress field_150743_l;
    /** packets sent from other threads, written on the client thread */
    private final Queue<Packet> pending = new ConcurrentLinkedQueue<>();
    /** writes that handlers pass on from other threads (an embedded channel is single-threaded) */
    private final Queue<Object[]> lateWrites = new ConcurrentLinkedQueue<>();
    private ChannelHandlerContext headCtx;

    public NetworkManager(SocketAddress remote) {
        field_150743_l = remote;
        field_150746_k.pipeline().addLast("host_head", new ChannelOutboundHandlerAdapter() {
            @Override
            public void handlerAdded(ChannelHandlerContext ctx) { headCtx = ctx; }

            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                if (Minecraft.func_71410_x().func_152345_ab()) ctx.write(msg, promise);
                else lateWrites.add(new Object[] {msg, promise});
            }

            @Override
            public void flush(ChannelHandlerContext ctx) {
                // a flush from another thread is left to the client thread's flush each tick
                if (Minecraft.func_71410_x().func_152345_ab()) ctx.flush();
            }
        });
        field_150746_k.pipeline().addLast("packet_handler", new ChannelInboundHandlerAdapter());
    }

    public SocketAddress func_74430_c() { return field_150743_l; }

    /** sendPacket */
    public void func_179290_a(Packet packet) {
        if (Minecraft.func_71410_x().func_152345_ab()) field_150746_k.writeAndFlush(packet);
        else pending.add(packet);
    }

    /** closeChannel */
    public void func_150718_a(IChatComponent reason) { field_150746_k.close(); }

    /** Console host: runs tasks queued on the channel's event loop and sends packets queued from other threads. */
    public void runPendingTasks() {
        ((EmbeddedChannel) field_150746_k).runPendingTasks();
        for (Packet p; (p = pending.poll()) != null; ) field_150746_k.writeAndFlush(p);
    }

    /** Console host: flushes the channel and returns the packets that reached the wire. */
    public List<Object> flushOutbound() {
        for (Object[] w; (w = lateWrites.poll()) != null; ) headCtx.write(w[0], (ChannelPromise) w[1]);
        EmbeddedChannel ch = (EmbeddedChannel) field_150746_k;
        ch.flush();
        ch.runPendingTasks();
        List<Object> out = new ArrayList<>();
        for (Object o; (o = ch.readOutbound()) != null; ) out.add(o);
        return out;
    }
}
