/*
 * Runs relay requests for MainActivity off the main thread and reports each one back through
 * nativeResult under its id. Reply requests share a single-thread executor so they go out in
 * order, and the rest share a pool of three. A session opened by a 201 answer is kept here, and
 * other paths reach the server only for that session. A generation counter bumped by disconnect,
 * together with the cancelled set, turns late results into errors, and a PocketHttp lease is held
 * while a session exists.
 */
package icu.cicilc.codexpocket;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONObject;

final class RelayClient {
    private final MainActivity activity;
    private final ExecutorService worker=Executors.newFixedThreadPool(3);
    private final ExecutorService sender=Executors.newSingleThreadExecutor();
    private final Map<String,Call> active=new ConcurrentHashMap<>();
    private final Set<String> cancelled=ConcurrentHashMap.newKeySet();
    /**
     * Captured when a request is queued; a different value later means disconnect ran in between.
     */
    private final AtomicInteger generation=new AtomicInteger();
    private PocketHttp.Lease connection;
    private String session=null;

    RelayClient(MainActivity activity) {
        this.activity=activity;
    }

    /**
     * The id is marked before the call is looked up, so a call registered a moment later is still
     * stopped by the check perform makes right after registering it.
     */
    void cancel(String id) {
        cancelled.add(id);
        Call call=active.get(id);
        if (call!=null) call.cancel();
    }

    void request(String id, JSONObject request) {
        int current=generation.get();
        (request.optString("path").equals("reply")?sender:worker).execute(()->{
            String path=request.optString("path");
            String method=request.optString("method");
            String requestedSession=request.optJSONObject("headers")==null?"":
                    request.optJSONObject("headers").optString("X-Pocket-Session");
            try {
                if (cancelled.contains(id) || current!=generation.get())
                    throw new InterruptedIOException();
                if (!Arrays.asList("session","snapshot","close","reply","reply-status",
                                "image","usage-balance","chat-controls").contains(path) ||
                        (!path.equals("snapshot")&&!path.equals("usage-balance")?
                                !method.equals("POST"):!method.equals("GET")))
                    throw new IOException("请求格式无效");
                // Only close may still go out once the activity has left the foreground.
                if (!path.equals("close")&&!activity.isForeground())
                    throw new InterruptedIOException();
                if (!path.equals("session")) {
                    synchronized(this) {
                        // A stale session is answered locally: closing it is a no-op, anything else is gone.
                        if (session==null||!session.equals(requestedSession)) {
                            activity.nativeResult(id,RelayApi.response(path.equals("close")?204:410,"{}",null),
                                    null);
                            return;
                        }
                    }
                }
                // Checked again under the lock so a disconnect cannot slip in between this check
                // and taking the lease.
                if (path.equals("session")) synchronized(this) {
                    if (current!=generation.get()||cancelled.contains(id)||
                            !activity.isForeground()) {
                        throw new InterruptedIOException();
                    }
                    if (connection==null) connection=PocketHttp.shared().retain();
                }
                JSONObject response=perform(id,path,request,current);
                // Only 201 installs a session; the body must be JSON whose session string has the
                // same shape that request validation demands.
                if (path.equals("session")&&response.getInt("code")==201) {
                    String issued=new JSONObject(response.getString("body"))
                            .getString("session");
                    if (!issued.matches("[A-Za-z0-9_-]{16,128}"))
                        throw new IOException("会话格式无效");
                    synchronized(this) {
                        // If the request was cancelled, disconnected or backgrounded meanwhile,
                        // the new session is closed on the server instead of kept.
                        if (current==generation.get()&&activity.isForeground()&&
                                !cancelled.contains(id)) session=issued;
                        else closeLater(issued);
                    }
                }
                if (path.equals("close")) synchronized(this) {
                    if (Objects.equals(session,requestedSession)) {
                        session=null;
                        releaseConnection();
                    }
                }
                // The catch turns this into the generic error, so the id still gets an answer.
                if (current!=generation.get()||cancelled.contains(id)) throw new InterruptedIOException();
                activity.nativeResult(id,response,null);
            } catch(Exception error) {
                // Every failure, cancellation and validation included, reaches the page as the
                // same message.
                activity.nativeResult(id,null,"暂时无法连接服务器，请检查网络和配对设置。");
            } finally {
                active.remove(id);
                cancelled.remove(id);
                // A session request that failed or was refused leaves session null, so its lease
                // is dropped here.
                synchronized(this) {
                    if (current==generation.get()&&session==null) releaseConnection();
                }
            }
        });
    }

    /**
     * Server and token are reread from the pairing preferences on each call, and a lease is held
     * for the call itself. The durable header selects the short polling timeouts, and close
     * ignores the generation so it still reaches the server after disconnect.
     */
    private JSONObject perform(String id,String path,JSONObject request,int current)
            throws Exception {
        SharedPreferences preferences=activity.getSharedPreferences("pairing",Context.MODE_PRIVATE);
        String server=preferences.getString("server","https://relay.example/codex-pocket/");
        String token=preferences.getString("token","");
        try(PocketHttp.Lease lease=PocketHttp.shared().retain()) {
            Request http=RelayApi.request(server,token,path,request);
            if (path.equals("session")) http=ClientIdentity.identify(activity,http);
            Call call=RelayApi.client(PocketHttp.shared().client(),path,
                    "durable-v1".equals(http.header("X-Pocket-Accept"))).newCall(http);
            active.put(id,call);
            if (cancelled.contains(id)||(current!=generation.get()&&!path.equals("close")))
                throw new InterruptedIOException();
            return RelayApi.execute(call,()->cancelled.contains(id)||
                    (current!=generation.get()&&!path.equals("close")));
        }
    }

    /**
     * Invalidates all queued and running work, cancels live calls and closes the session on the
     * server in the background.
     */
    synchronized void disconnect() {
        generation.incrementAndGet();
        for (Call call:active.values()) call.cancel();
        String closing=session;
        session=null;
        if (closing!=null) closeLater(closing);
        releaseConnection();
    }

    private void releaseConnection() {
        if (connection!=null) {
            connection.close();
            connection=null;
        }
    }

    /**
     * Takes its own lease before queueing, so the shared connection stays alive until the close
     * finishes; if the pool is already shut down, the lease is returned at once and the session is
     * left open.
     */
    private void closeLater(String closing) {
        PocketHttp.Lease lease=PocketHttp.shared().retain();
        try {
            worker.execute(()->{
                String closeId="close-"+UUID.randomUUID();
                try {
                    perform(closeId,"close",new JSONObject().put("method","POST").put("headers",
                            new JSONObject().put("X-Pocket-Session",closing)),generation.get());
                } catch(Exception ignored) {
                } finally {
                    active.remove(closeId);
                    lease.close();
                }
            });
        } catch(RejectedExecutionException ignored) {
            lease.close();
        }
    }

    void destroy() {
        // Disconnect comes first so its close is queued before shutdown, which still runs queued
        // tasks but accepts no new ones.
        disconnect();
        worker.shutdown();
        sender.shutdown();
    }
}
