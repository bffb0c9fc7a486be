/*
 * Runs HTTPS GET requests to two fixed SMS-code API paths on background threads and hands each
 * outcome to a Lua callback on the GL thread, as JSON with httpStatus, body and error. request
 * registers a Request under a fresh id, arms a 20-second timer and submits execute to a worker.
 * The worker, the timer and cancel then race to call finish, which lets only the first caller
 * through under the shared LOCK. A request keeps its slot in REQUESTS until the GL-thread runnable
 * posted by finish removes it and releases the Lua function.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneLoginHttps {
    /**
     * Cap on entries in REQUESTS; it also sets the capacity of the worker queue.
     */
    private static final int MAX_REQUESTS = 4;
    /**
     * Upper bound on response body bytes, checked against Content-Length and again while reading.
     */
    private static final int MAX_BODY_BYTES = 64 * 1024;

    /**
     * Guards REQUESTS, nextId and the mutable fields of every Request; the caller, worker, timer
     * and GL threads all take it.
     */
    private static final Object LOCK = new Object();
    private static final Map<Integer, Request> REQUESTS = new HashMap<Integer, Request>();
    /**
     * Two threads run execute; further submissions wait in a queue of MAX_REQUESTS slots.
     */
    private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(
            2, 2, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(MAX_REQUESTS));
    /**
     * Single thread that fires the per-request timeouts.
     */
    private static final ScheduledThreadPoolExecutor TIMER = new ScheduledThreadPoolExecutor(1);
    /**
     * Last id handed out. Ids cycle through 1 to Integer.MAX_VALUE and never equal 0, which
     * request returns to signal refusal.
     */
    private static int nextId;

    private PhoneLoginHttps() {
    }

    /**
     * Returns the new id, or 0 when the callback is not positive, there is no live activity, or
     * four requests are registered. On refusal a positive callback is released here, since no
     * finish will release it. Timer and worker are both set while LOCK is held, so finish never
     * sees this Request without its timeout.
     */
    public static int request(final String url, final int callback) {
        final Request request;
        synchronized (LOCK) {
            final AppActivity activity = AppActivity.instance;
            if (callback <= 0 || activity == null || activity.isFinishing()
                    || REQUESTS.size() >= MAX_REQUESTS) {
                if (callback > 0) {
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
                }
                return 0;
            }
            // Skips ids still in use after wraparound; with at most four entries the loop ends
            // within five steps.
            do {
                nextId = nextId == Integer.MAX_VALUE ? 1 : nextId + 1;
            } while (REQUESTS.containsKey(nextId));
            request = new Request(nextId, callback, activity);
            REQUESTS.put(request.id, request);
            // After 20 s, reports a timeout and then stops the worker and connection; finish does
            // nothing if the request already finished.
            request.timeout = TIMER.schedule(new Runnable() {
                @Override public void run() {
                    finish(request, 0, "", "timeout");
                    stop(request);
                }
            }, 20L, TimeUnit.SECONDS);
            request.worker = WORKERS.submit(new Runnable() {
                @Override public void run() {
                    execute(request, url);
                }
            });
        }
        return request.id;
    }

    /**
     * Hides the soft keyboard on the UI thread, using the decor view's window token when nothing
     * has focus.
     */
    public static void hideKeyboard() {
        final AppActivity activity = AppActivity.instance;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Checks again on the UI thread, since the activity may have been replaced or
                // started finishing after the post.
                if (AppActivity.instance != activity || activity.isFinishing()) {
                    return;
                }
                View focus = activity.getCurrentFocus();
                if (focus == null) {
                    focus = activity.getWindow().getDecorView();
                }
                InputMethodManager input = (InputMethodManager)
                        activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (input != null && focus != null) {
                    input.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * If finish already ran, setting cancelled still suppresses the pending Lua call. The cleanup
     * still removes the entry and releases the callback. stop runs after LOCK is released.
     */
    public static void cancel(int id) {
        final Request request;
        synchronized (LOCK) {
            request = REQUESTS.get(id);
            if (request == null) {
                return;
            }
            request.cancelled = true;
            finish(request, 0, "", "cancelled");
        }
        stop(request);
    }

    /**
     * Cancels the worker with interruption, purges cancelled tasks from the queue, and disconnects
     * any connection outside LOCK to end network I/O in progress.
     */
    private static void stop(Request request) {
        final HttpsURLConnection connection;
        synchronized (LOCK) {
            connection = request.connection;
            if (request.worker != null) {
                request.worker.cancel(true);
                WORKERS.purge();
            }
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    private static URL endpoint(String value) throws Exception {
        if (value == null || value.length() > 8192) {
            throw new IllegalArgumentException();
        }

        URI uri = new URI(value);
        String path = uri.getRawPath();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                || ((!"/api/ntcpconfig/getsmscode".equals(path)
                && !"/api/ntcpconfig/checksmscode".equals(path)))) {
            throw new IllegalArgumentException();
        }
        return uri.toURL();
    }

    /**
     * Runs on a worker thread. Every exit calls finish except the two returns taken when the
     * request has already finished, because then another path has reported.
     */
    private static void execute(Request request, String value) {
        URL url;
        try {
            url = endpoint(value);
        } catch (Exception ignored) {
            finish(request, 0, "", "invalid_url");
            return;
        }

        HttpsURLConnection connection = null;
        int status = 0;
        try {
            connection = (HttpsURLConnection) url.openConnection();
            // Publishing the connection under LOCK lets stop disconnect it; if the request has
            // already finished, the finally block disconnects it instead.
            synchronized (LOCK) {
                if (request.finished) {
                    return;
                }
                request.connection = connection;
            }
            // Redirects are not followed, so a 3xx is rejected below instead of leaving the two
            // allowed paths.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            // Asks for an uncompressed body so the size checks below count raw bytes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                finish(request, status, "", "redirect_not_allowed");
                return;
            }
            // Content-Length is -1 when unknown and passes this check; the read loop then enforces
            // the limit.
            if (connection.getContentLength() > MAX_BODY_BYTES) {
                finish(request, status, "", "response_too_large");
                return;
            }
            // Error statuses carry their body on the error stream, which may be null.
            InputStream stream = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (stream != null) {
                try {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = stream.read(buffer)) != -1) {
                        synchronized (LOCK) {
                            // Stops reading as soon as a timeout or cancel has finished the
                            // request.
                            if (request.finished) {
                                return;
                            }
                        }
                        // For example, with 63,000 bytes held, a 4,096-byte read gives 67,096,
                        // which exceeds 65,536 and ends the request.
                        if (body.size() + read > MAX_BODY_BYTES) {
                            finish(request, status, "", "response_too_large");
                            return;
                        }
                        body.write(buffer, 0, read);
                    }
                } finally {
                    stream.close();
                }
            }
            // 4xx and 5xx statuses are passed through with an empty error; error is set only when
            // the request ends early.
            finish(request, status, body.toString("UTF-8"), "");
        } catch (SocketTimeoutException ignored) {
            // status stays 0 when the timeout hits before a response code arrives.
            finish(request, status, "", "timeout");
        } catch (Exception ignored) {
            finish(request, status, "", "network_error");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            synchronized (LOCK) {
                request.connection = null;
            }
        }
    }

    /**
     * Only the first caller for a request gets past this point. It cancels the timer and posts the
     * Lua call to the GL thread. In that runnable the finally block removes the entry and releases
     * the callback even when the call is skipped or JSON building fails.
     */
    private static void finish(final Request request, final int status,
            final String body, final String error) {
        synchronized (LOCK) {
            if (request.finished) {
                return;
            }
            request.finished = true;
            if (request.timeout != null) {
                request.timeout.cancel(false);
                // Drops the cancelled timer task from the scheduler queue now, instead of leaving
                // it there until its delay would elapse.
                TIMER.remove((Runnable) request.timeout);
            }
            request.activity.runOnGLThread(new Runnable() {
                @Override public void run() {
                    synchronized (LOCK) {
                        try {
                            if (request.cancelled || request.activity.isFinishing()
                                    || AppActivity.instance != request.activity) {
                                return;
                            }
                            // Example payload: {"httpStatus":200,"body":"{...}","error":""}.
                            JSONObject data = new JSONObject();
                            data.put("httpStatus", status);
                            data.put("body", body);
                            data.put("error", error);
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
                                    request.callback, data.toString());
                        } catch (JSONException ignored) {
                        } finally {
                            REQUESTS.remove(request.id);
                            Cocos2dxLuaJavaBridge.releaseLuaFunction(request.callback);
                        }
                    }
                }
            });
        }
    }

    /**
     * Per-request state. connection, worker, timeout, cancelled and finished are read and written
     * only under LOCK.
     */
    private static final class Request {
        final int id;
        final int callback;
        final AppActivity activity;
        HttpsURLConnection connection;
        Future<?> worker;
        ScheduledFuture<?> timeout;
        /**
         * Set only by cancel; it suppresses the Lua call but not the cleanup.
         */
        boolean cancelled;
        /**
         * Set once by finish; later finish calls and the worker's checks use it to stop.
         */
        boolean finished;

        Request(int id, int callback, AppActivity activity) {
            this.id = id;
            this.callback = callback;
            this.activity = activity;
        }
    }
}
