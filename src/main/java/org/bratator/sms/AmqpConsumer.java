/*
 * Consumes server events from a message-queue broker. startAsync and stopAsync only send
 * AmqpConsumerService an intent with a start flag, while startBlocking and stopBlocking do the
 * actual connecting and closing. startBlocking first closes any earlier connection, then reads the
 * broker URI and queue name from the settings and subscribes with manual acknowledgement.
 * Deliveries arrive on the client library's threads: each body is decoded as UTF-8, posted to the
 * main thread for JsonUtils as a JSON object, and acknowledged. The connection field is the only
 * shared state, and both blocking methods guard it with the object's monitor.
 */
package org.bratator.sms;

import android.content.Intent;
import android.text.TextUtils;

import com.nortator.sms.R;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.nio.charset.StandardCharsets;

import org.bratator.sms.service.AmqpConsumerService;
import org.json.JSONObject;

/**
 * Takes the server's events from the phone's queue on the broker named by the amqp_uri and
 * amqp_queue settings, while the app is enabled. Each message is acknowledged to the broker and
 * its body handed to the main thread, which handles it like a server reply.
 */
public class AmqpConsumer
{
    private App app;
    /**
     * Null while not connected; startBlocking sets it and stopBlocking clears it.
     */
    private Connection connection;

    public AmqpConsumer(App app)
    {
        this.app = app;
    }

    public void startAsync()
    {
        startService(true);
    }

    public void stopAsync()
    {
        startService(false);
    }

    private void startService(boolean start)
    {
        Intent intent = new Intent(app, AmqpConsumerService.class);
        // One service receives both requests; this flag tells it whether to start or stop
        // consuming.
        intent.putExtra("start", start);
        app.startService(intent);
    }

    /**
     * Connects anew (settings may have changed since the last connection) and consumes the
     * queue; the client's automatic recovery reconnects after a dropped connection.
     */
    public synchronized void startBlocking()
    {
        // Closes any earlier connection first, so calling this twice never leaves two consumers
        // running.
        stopBlocking();

        String uri = app.getSettings().getString("amqp_uri", "");
        String queue = app.getSettings().getString("amqp_queue", "");

        // If either setting is missing, no connection is tried; the previous one has already been
        // closed at this point.
        if (TextUtils.isEmpty(uri) || TextUtils.isEmpty(queue))
        {
            app.log(app.getString(R.string.amqp_not_configured), 0);
            return;
        }

        app.log(app.getString(R.string.establishing_amqp), 0);

        try
        {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setUri(uri);
            // With automatic recovery the client reconnects after a network failure, restores the
            // channel and consumer, and calls the recovery listener below.
            factory.setAutomaticRecoveryEnabled(true);

            connection = factory.newConnection();
            connection.addShutdownListener(new ShutdownListener()
            {
                public void shutdownCompleted(ShutdownSignalException cause)
                {
                    // A close started by stopBlocking counts as initiated by the application, so
                    // only unexpected shutdowns are logged.
                    if (!cause.isInitiatedByApplication())
                    {
                        app.log(app.getString(R.string.amqp_interrupted), 0);
                    }
                }
            });
            ((Recoverable) connection).addRecoveryListener(new RecoveryListener()
            {
                public void handleRecovery(Recoverable recoverable)
                {
                    app.log(app.getString(R.string.amqp_established), 0);
                }

                public void handleRecoveryStarted(Recoverable recoverable)
                {
                }
            });
            final Channel channel = connection.createChannel();
            // Declares the queue non-durable, non-exclusive and not auto-deleted, and creates it
            // when it does not exist yet.
            channel.queueDeclare(queue, false, false, false, null);
            // autoAck is false, so each message stays unacknowledged until handleDelivery calls
            // basicAck.
            channel.basicConsume(queue, false, new DefaultConsumer(channel)
            {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope,
                        AMQP.BasicProperties properties, byte[] body) throws java.io.IOException
                {
                    final String text = new String(body, StandardCharsets.UTF_8);

                    // The JSON is handled on the main thread, so it never runs alongside other
                    // main-thread work. A parse or processing failure is only logged.
                    app.getMainThreadHandler().post(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                app.getJsonUtils().processEventsWithAck(new JSONObject(text));
                            }
                            catch (Exception ex)
                            {
                                app.logError("Could not process real-time message", ex);
                            }
                        }
                    });

                    // The message is acknowledged right after the task is posted, before the main
                    // thread runs it. The outcome of that later run does not change the
                    // acknowledgement.
                    channel.basicAck(envelope.getDeliveryTag(), false);
                }
            });

            app.log(app.getString(R.string.amqp_established), 0);
        }
        catch (Exception ex)
        {
            app.logError(app.getString(R.string.amqp_error), ex);
            // If the failure came after newConnection, this closes the half-built connection. If
            // newConnection itself failed, connection is still null and nothing happens.
            stopBlocking();
        }
    }

    public synchronized void stopBlocking()
    {
        if (connection == null)
        {
            return;
        }

        try
        {
            connection.close();
        }
        catch (Exception ex)
        {
            // the connection is gone either way
        }
        // Cleared even when close threw, so a later stopBlocking returns at once.
        connection = null;

        // The stop is logged only when there was a connection to close.
        app.log(app.getString(R.string.amqp_stopped), 0);
    }
}
