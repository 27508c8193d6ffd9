/*
 * Builds and sends an outgoing MMS. A JSON "media" array becomes a list of MmsPart entries that
 * hold only type, name and URL. send() starts a background task that fills each part's bytes from
 * a local cache or an HTTP fetch, shrinking large images to JPEG. When every download succeeds,
 * sendNow() builds a SendReq with a text part, the media parts and a SMIL layout, writes the
 * composed PDU to a cache file and passes its content URI to SmsManager with a broadcast intent
 * for MmsSentReceiver. getPersistedValues and reload carry the media list through the same JSON
 * keys, so a queued MMS can be restored before it is sent.
 */
package org.bratator.sms;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.example.android.mmslib.InvalidHeaderValueException;
import com.example.android.mmslib.pdu.EncodedStringValue;
import com.example.android.mmslib.pdu.PduBody;
import com.example.android.mmslib.pdu.PduComposer;
import com.example.android.mmslib.pdu.PduPart;
import com.example.android.mmslib.pdu.SendReq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.bratator.sms.receiver.MmsSentReceiver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutgoingMms extends OutgoingMessage
{
    /**
     * Media attachments in JSON order. Null when the JSON had no media array; both the download
     * task and sendNow treat null as no attachments.
     */
    private List<MmsPart> parts;

    public final static int DEFAULT_PRIORITY = 129;
    /**
     * Expiry passed to the SendReq, in seconds: 7 * 24 * 60 * 60 = 604800, one week.
     */
    public final static long DEFAULT_EXPIRY_TIME = 7L * 24L * 60L * 60L;
    /**
     * Content type assumed when a media entry gives none. The download task replaces it with the
     * HTTP Content-Type header when the response has one.
     */
    public final static String DEFAULT_CONTENT_TYPE = "application/octet-stream";
    
    /**
     * Used for the text part's location, for its id and for the SMIL text reference, so all three
     * must stay equal for the layout to find the text.
     */
    private static final String TEXT_PART_FILENAME = "text_0.txt";
    
    /**
     * Cache age limit in milliseconds: 8 * 3600 * 1000 = 28,800,000, eight hours. Older cached
     * media is fetched again, and old entries are removed.
     */
    public final static long CACHE_EXPIRY_MS = 8L * 3600 * 1000;
    
    public OutgoingMms(App app)
    {
        super(app);
    }
    
    @Override
    public String getMessageType()
    {
        return "mms";
    }
    
    @Override
    public String getTypeId()
    {
        return "mms_out";
    }
           
    @Override
    public String getDisplayType()
    {
        return "MMS";
    }
    
    @Override
    public int getSendTimeout()
    {
        return app.getMMSSendTimeout();
    }
    
    /**
     * Appends a plain-text part and returns its byte count, which sendNow adds into the message
     * size.
     */
    private static int addTextPart(PduBody body, String content)
    {
        PduPart part = new PduPart();

        // 106 = UTF-8
        part.setCharset(106);
        part.setContentType("text/plain".getBytes());
        part.setContentLocation(TEXT_PART_FILENAME.getBytes());
        part.setContentId(TEXT_PART_FILENAME.getBytes());
        part.setData(content.getBytes());
        body.addPart(part);
        return part.getData().length;
    }

    /**
     * Inserts the SMIL part at index 0, so the layout comes before the text and media parts
     * already in the body.
     */
    private static void addSmilPart(PduBody body, String smil)
    {
        PduPart smilPart = new PduPart();
        smilPart.setContentId("smil".getBytes());
        smilPart.setContentLocation("smil.xml".getBytes());
        smilPart.setContentType("application/smil".getBytes());
        smilPart.setData(smil.getBytes());

        body.addPart(0, smilPart);
    }
    
    /**
     * Returns the SHA-256 digest of the string as 64 uppercase hex characters. It names cache
     * files per URL, so the same URL always maps to the same pair of files.
     */
    private static String getHash(String input) throws NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(input.getBytes());
        
        StringBuilder result = new StringBuilder();

        for (byte b : digest)
        {
            result.append(String.format("%02X", b));
        }
        
        return result.toString();

    }
    
    /**
     * Runs in the background to fill each part's data. On success it calls sendNow from
     * onPostExecute on the main thread; on failure it reports the message as failed to the outbox.
     */
    public class DownloadMediaTask extends AsyncTask<String, Void, Boolean>
    {
        private OutgoingMms mms;
        
        public DownloadMediaTask(App app, OutgoingMms mms)
        {
            this.mms = mms;
        }
        
        /**
         * Deletes cache entries whose names start with "media." and whose modification time is
         * older than CACHE_EXPIRY_MS. Both the .dat and the .typ files match that prefix, while
         * send.* PDU files do not.
         */
        private void deleteOldCacheFiles()
        {
            File[] files = app.getCacheDir().listFiles();
            long expiry = System.currentTimeMillis() - CACHE_EXPIRY_MS;
            
            for (File file : files)
            {
                if (file.getName().startsWith("media.") && file.lastModified() < expiry)
                {
                    file.delete();
                }
            }
        }
        
        @Override
        protected Boolean doInBackground(String... strings)
        {
            // Reads the outer message's part list directly. The data set on each MmsPart here is
            // what sendNow reads later.
            List<MmsPart> mediaFiles = mms.parts;

            if (mediaFiles == null)
            {
                app.log("MMS does not have any media files");
                
                // Having no media still counts as success, so a text-only MMS goes on to sendNow.
                return true;
            }
            
            HttpClient client = app.getHttpClient();

            int maxPixels = app.getMaxMMSPixels();
            
            int maxBytes = 0;
            
            if (mediaFiles.size() > 0)
            {
                // Splits the size budget evenly. With a 300 KB limit and 3 parts, each part may
                // use 300 * 1000 / 3 = 100,000 bytes.
                maxBytes = app.getMaxMMSFileSizeKB() * 1000 / mediaFiles.size();
            }

            for (MmsPart mediaFile : mediaFiles)
            {
                String url = mediaFile.getUrl();                
                
                File cacheDataFile = null;
                File cacheTypeFile = null;
                
                try
                {                    
                    // A failure anywhere in this lookup is logged, and the part falls through to a
                    // network fetch instead of stopping the task.
                    String hash = getHash(url);
                                        
                    cacheDataFile = new File(app.getCacheDir(), "media." + hash + ".dat");
                    cacheTypeFile = new File(app.getCacheDir(), "media." + hash + ".typ");
                    
                    // A cache hit needs both files and a data file no older than eight hours.
                    // Otherwise the entry is fetched again and overwritten below.
                    if (cacheDataFile.exists() && cacheTypeFile.exists() && 
                        cacheDataFile.lastModified() >= System.currentTimeMillis() - CACHE_EXPIRY_MS)
                    {
                        FileInputStream dataInputStream = new FileInputStream(cacheDataFile);                        
                        mediaFile.setData(IOUtils.toByteArray(dataInputStream));
                        dataInputStream.close();
                        
                        FileReader typeReader = new FileReader(cacheTypeFile);
                        mediaFile.setContentType(IOUtils.toString(typeReader));
                        typeReader.close();
                        
                        app.log("Loaded media file from cache (" + mediaFile.getContentType() + ")", 0);
                        // Skips both the fetch and the recompression, because cached data was
                        // stored after any recompression.
                        continue;
                    }                    
                }        
                catch (IOException e)
                {
                    app.logError("Error reading cache file", e);
                }
                catch (NoSuchAlgorithmException e)
                {
                    app.logError("Unsupported algorithm", e);
                }
                
                try
                {
                    HttpGet get = new HttpGet(url);
                    HttpResponse response = client.execute(get);

                    int statusCode = response.getStatusLine().getStatusCode();

                    // Any status other than 200 fails the whole message. The entity is consumed
                    // first, so the connection can be released.
                    if (statusCode != 200)
                    {
                        app.log("Received HTTP " + statusCode + " when fetching " + url);
                        EntityUtils.consume(response.getEntity());
                        return false;
                    }

                    InputStream input = response.getEntity().getContent();
                    
                    byte[] fetchedData = IOUtils.toByteArray(input);
                    
                    app.log("File size: " + fetchedData.length / 1000 + " kB", 0);
                    
                    mediaFile.setData(fetchedData);

                    String contentType = mediaFile.getContentType();                    
                    // Only the default type is replaced by the server's header. An explicit type
                    // from the JSON is kept even if the server reports a different one.
                    if (DEFAULT_CONTENT_TYPE.equals(contentType))
                    {
                        Header contentTypeHeader = response.getFirstHeader("Content-Type");
                        if (contentTypeHeader != null)
                        {
                            String newContentType = contentTypeHeader.getValue();
                            app.log("Content-Type: " + newContentType, 0);
                            mediaFile.setContentType(newContentType);
                            contentType = newContentType;
                        }
                    }
                    
                    // Only images larger than the per-part budget are recompressed. Other types
                    // are sent at their fetched size.
                    if (fetchedData.length > maxBytes && contentType != null && contentType.startsWith("image/"))
                    {
                        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                        // This first pass reads only the width and height, without allocating
                        // pixels.
                        decodeOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(fetchedData, 0, fetchedData.length, decodeOptions);
                        
                        app.log("Compressing " + decodeOptions.outWidth + "x" + decodeOptions.outHeight + 
                            " image to fit in " + maxBytes / 1000 + " kB", 0);
                        
                        Bitmap bitmap;
                        BitmapFactory.Options loadBitmapOptions = new BitmapFactory.Options();
                        loadBitmapOptions.inJustDecodeBounds = false;
                        
                        // The pixel-count ratio becomes the sample size, which divides each side.
                        // A 4000x3000 image against a 1,000,000-pixel limit gives ratio 12, and
                        // the log shows 333x250.
                        if (decodeOptions.outHeight * decodeOptions.outWidth > maxPixels)
                        {
                            double ratio = decodeOptions.outHeight * decodeOptions.outWidth * 1.0 / maxPixels;
                            
                            loadBitmapOptions.inSampleSize = (int) Math.ceil(ratio);
                            
                            app.log("Rescaling image to " + 
                                    decodeOptions.outWidth / loadBitmapOptions.inSampleSize + "x" + 
                                    decodeOptions.outHeight / loadBitmapOptions.inSampleSize, 0);
                        }
                                                
                        bitmap = BitmapFactory.decodeByteArray(fetchedData, 0, fetchedData.length, loadBitmapOptions);
                                            
                        // A null bitmap means the bytes could not be decoded. The original data is
                        // then kept and cached as fetched.
                        if (bitmap != null)
                        {
                            // Tries JPEG quality from 90 downward in steps of 5, or 10 when the
                            // result is more than 1.3 times the budget, and keeps the first output
                            // that fits.
                            for (int quality = 90; ; quality -= 5)
                            {
                                // If even quality 0 is too big, the loop ends and the fetched
                                // bytes stay on the part unchanged.
                                if (quality < 0)
                                {
                                    break;
                                }
                                
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                                
                                byte[] compressed = baos.toByteArray();
                                
                                boolean fits = compressed.length <= maxBytes;

                                app.log("Compressed with quality " + quality + ": " + compressed.length / 1000 + " kB" + (fits ? "" : " -- too big!"), 0);
                                
                                if (fits)
                                {
                                    mediaFile.setData(compressed);
                                    mediaFile.setContentType("image/jpeg");
                                    break;
                                }
                                
                                // far too big: lower quality in larger steps
                                if (quality > 5 && compressed.length / (double)maxBytes > 1.3)
                                {
                                    // Together with the loop's own step, this lowers quality by
                                    // 10. For example, a 200 KB JPEG against a 100 KB budget goes
                                    // from quality 90 to 80.
                                    quality -= 5; 
                                }
                            }
                        }
                    }

                    // The file references are null only when hashing failed, and caching is
                    // skipped then. The bytes written are the final, possibly recompressed, data.
                    if (cacheDataFile != null && cacheTypeFile != null)
                    {
                        try
                        {
                            try (FileOutputStream dataStream = new FileOutputStream(cacheDataFile))
                            {
                                dataStream.write(mediaFile.getData());
                            }
                            
                            try (FileWriter writer = new FileWriter(cacheTypeFile))
                            {
                                writer.write(mediaFile.getContentType());
                            }

                            app.log("Saved media file to cache", 0);

                            // Pruning runs only after a successful save, so stale entries stay
                            // until some new media is fetched.
                            deleteOldCacheFiles();
                        }
                        catch (IOException e)
                        {
                            app.logError("Error writing cache file", e);
                        }
                    }
                }
                catch (IOException e)
                {
                    app.logError("Error fetching " + url, e);
                    // One failed fetch ends the loop: later parts are not fetched, and
                    // onPostExecute marks the message failed.
                    return false;
                }
            }

            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean success) {
            if (success)
            {
                // sendNow needs Lollipop APIs; send() starts this task only on Lollipop or later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    mms.sendNow();
                }
            }
            else
            {
                app.outbox.messageFailed(mms, "Error downloading media file", true);
            }
        }
    }
    
    /**
     * Builds the full PDU from the From and To numbers, the text, the downloaded parts and a
     * generated SMIL layout, writes it to the cache directory and asks SmsManager to send it. It
     * must run after DownloadMediaTask has filled each part's data.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void sendNow()
    {
        SendReq req = new SendReq();

        String myNumber = getFrom();
        // The From header is left unset when the sender number is empty.
        if (!TextUtils.isEmpty(myNumber))
        {
            req.setFrom(new EncodedStringValue(myNumber));
        }

        EncodedStringValue[] destNumbersArray = EncodedStringValue.encodeStrings(new String[]{getTo()});
        if (destNumbersArray != null)
        {
            req.setTo(destNumbersArray);
        }

        // The PDU date is in whole seconds, not milliseconds.
        long now = System.currentTimeMillis() / 1000L;
        req.setDate(now);

        PduBody body = new PduBody();

        String text = getContent();
        
        // Null or empty content means no text part and no text entry in the SMIL body.
        boolean hasText = (text != null) && !"".equals(text);
        
        int bodySize = 0;
        
        if (hasText)
        {
            bodySize += addTextPart(body, text);
        }
        
        List<String> mediaEntries = new ArrayList<String>();
        
        int id = 0;

        if (parts != null)
        {
            for (MmsPart mediaItem : parts)
            {
                // Ids start at 1, giving the locations media1, media2 and so on, which the SMIL
                // entries reference by src.
                id++;

                PduPart attachmentPart = new PduPart();
                String contentLocation = "media" + id;
                attachmentPart.setContentLocation(contentLocation.getBytes());
                
                String contentType = mediaItem.getContentType();              

                if (contentType != null)
                {
                    // Only images and videos get a SMIL slide; other types are attached without
                    // one.
                    if (contentType.startsWith("image/"))
                    {
                        mediaEntries.add("<par dur=\"8000ms\"><img src=\""+contentLocation+"\" region=\"Image\"/></par>");
                    }
                    else if (contentType.startsWith("video/"))
                    {
                        mediaEntries.add("<par dur=\"8000ms\"><video src=\""+contentLocation+"\" region=\"Image\"/></par>");
                    }
                            
                    attachmentPart.setContentType(contentType.getBytes());
                }
                
                String filename = mediaItem.getName();                
                if (filename != null)
                {
                    attachmentPart.setName(filename.getBytes());
                    attachmentPart.setContentId(filename.getBytes());
                }

                // A part whose data cannot be read is still added, but without data and without
                // counting toward the message size.
                try
                {
                    byte[] fileData = mediaItem.getData();
                    bodySize += fileData.length;
                    attachmentPart.setData(fileData);
                }
                catch (IOException e)
                {
                    app.logError("error reading data for MMS part", e);
                }

                body.addPart(attachmentPart);
            }
        }
        
        // Both regions fill the whole screen. Each media item and the text get their own 8-second
        // par, so they play as separate slides in turn, media first and text last.
        StringBuilder smilBuilder = new StringBuilder("<smil><head><layout>" + 
            "<root-layout/>" +
            "<region height=\"100%\" id=\"Text\" left=\"0%\" top=\"0%\" width=\"100%\"/>" + 
            "<region height=\"100%\" id=\"Image\" left=\"0%\" top=\"0%\" width=\"100%\" fit=\"meet\" />" + 
            "</layout></head><body>");

        for (String mediaEntry : mediaEntries)
        {
            smilBuilder.append(mediaEntry);
        }
        
        if (hasText)
        {
            smilBuilder.append("<par dur=\"8000ms\"><text src=\""+TEXT_PART_FILENAME+"\" region=\"Text\"/></par>");
        }        
        
        smilBuilder.append("</body></smil>");
                
        // The SMIL text is built last, but addSmilPart places it first in the body.
        addSmilPart(body, smilBuilder.toString());
        
        req.setBody(body);

        // The size counts text and media bytes only, not the SMIL part.
        req.setMessageSize(bodySize);
        
        req.setMessageClass("personal".getBytes());
        req.setExpiry(DEFAULT_EXPIRY_TIME);

        try
        {
            req.setPriority(DEFAULT_PRIORITY);
            // 128 = yes, 129 = no
            req.setDeliveryReport(app.deliveryReportsEnabled() ?
                128 : 129);

            req.setReadReport(129);

        }
        catch (InvalidHeaderValueException e) {}

        // PduComposer.make encodes the SendReq into the PDU bytes that SmsManager reads through
        // the content URI.
        byte pdu[] = new PduComposer(app, req).make();

        // The file name is tied to this message's server and local ids, and the content URI below
        // uses the same name as its path.
        String cacheFileName = "send." + getServerId() + "_" + getLocalId() + ".dat";
        File cacheFile = new File(app.getCacheDir(), cacheFileName);

        Uri contentUri = (new Uri.Builder())
                .authority("com.nortator.sms.mms")
                .path(cacheFileName)
                .scheme("content")
                .build();

        Intent sentIntent = new Intent(app, MmsSentReceiver.class);
        
        // The sent intent identifies this message by its URI and carries the PDU length, plus the
        // content URI once the write succeeds.
        sentIntent.setData(getUri());
        sentIntent.putExtra("pdu_length", pdu.length);
        
        FileOutputStream fos = null;

        try
        {
            fos = new FileOutputStream(cacheFile);
            fos.write(pdu);
        }
        catch (IOException e)
        {
            app.logError("Error writing MMS PDU for sending", e);
            // Clearing the URI makes the method skip sending when the PDU could not be written.
            contentUri = null;
        }
        finally
        {
            if (null != fos)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        
        if (contentUri != null)
        {
            sentIntent.putExtra("content_uri", contentUri.toString());
            
            // Request code 0 is used for every message. The data URI set above still keeps the
            // intents of different messages distinct, because PendingIntent matching compares
            // intent data.
            PendingIntent sentPendingIntent = PendingIntent.getBroadcast(app, 0, sentIntent,
                PendingIntent.FLAG_MUTABLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                app.log("Sending MMS (" + pdu.length/1000 + " kB)");

                SmsManager smsManager = SmsManager.getDefault();

                smsManager.sendMultimediaMessage(app, contentUri, null, null, sentPendingIntent);
            }
        }
    }
    
    /**
     * Asks to send at once, with no quiet-hours or rate-limit check in this class.
     */
    @Override
    public OutgoingMessage.ScheduleInfo scheduleSend()
    {
        ScheduleInfo info = new ScheduleInfo();
        info.now = true;
        return info;
    }
    
    /**
     * Sending begins with the media download, and the actual submit happens in sendNow once the
     * task succeeds. Below Lollipop only a log line is written.
     */
    @Override
    public void send(ScheduleInfo info)
    {        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            app.log("Loading media files", 0);

            new DownloadMediaTask(app, this).execute();
        }
        else
        {
            app.log("Android version does not support sending MMS");
        }
    }
            
    @Override
    public void initFromJson(JSONObject params) throws ValidationException
    {  
        super.initFromJson(params);

        setMediaArray(params.optJSONArray("media"));
    }
    
    /**
     * Replaces parts with a new list built from the JSON, or sets it to null when the array is
     * missing. A non-object entry rejects the whole array. A missing type falls back to
     * DEFAULT_CONTENT_TYPE, and a missing filename or url becomes an empty string.
     */
    private void setMediaArray(JSONArray media) throws ValidationException
    {
        if (media != null)
        {
            int length = media.length();

            this.parts = new ArrayList<MmsPart>();

            for (int i = 0; i < length; i++)
            {
                JSONObject mediaObj = media.optJSONObject(i);

                if (mediaObj == null)
                {
                    throw new ValidationException("Invalid media object");
                }
                
                String type = mediaObj.optString("type", DEFAULT_CONTENT_TYPE);
                String filename = mediaObj.optString("filename");                
                String url = mediaObj.optString("url");                
                
                MmsPart part = new MmsPart(app);                
                part.setContentType(type);
                part.setName(filename);
                part.setUrl(url);
                
                parts.add(part);
            }
        }
        else
        {
            this.parts = null;
        }
    }

    /**
     * Writes the same type, filename and url keys that setMediaArray reads, so reload rebuilds the
     * parts. Downloaded data is not persisted and is loaded again from the cache or the network.
     */
    @Override
    public JSONObject getPersistedValues() throws JSONException
    {
        JSONObject json = super.getPersistedValues();

        if (parts != null)
        {
            JSONArray media = new JSONArray();

            for (MmsPart mediaItem : parts)
            {
                JSONObject jsonMediaItem = new JSONObject();

                jsonMediaItem.put("type", mediaItem.getContentType());
                jsonMediaItem.put("filename", mediaItem.getName());
                jsonMediaItem.put("url", mediaItem.getUrl());                
                
                media.put(jsonMediaItem);
            }

            json.put("media", media);
        }

        return json;
    }
    
    @Override
    public void reload(JSONObject json) throws JSONException
    {
        super.reload(json);
        
        try
        {        
            setMediaArray(json.optJSONArray("media"));
        }
        catch (ValidationException ex)
        {
            // Wraps validation errors so that reload keeps throwing only JSONException.
            throw new JSONException(ex.getMessage());
        }
    }
    
    @Override
    public void validate() throws ValidationException
    {
        super.validate();

        // Sending MMS here requires the SEND_SMS permission.
        if (app.isPermissionMissing(Manifest.permission.SEND_SMS))
        {
            throw new ValidationException("App does not have permission to send MMS");
        }
    }
    
    @Override
    public boolean scheduleRetry()
    {
        return false;
    }        
}
