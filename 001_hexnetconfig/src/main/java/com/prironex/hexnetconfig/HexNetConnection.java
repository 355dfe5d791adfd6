/*
 * Runs one TCP session with a device server and a standalone HTTP download helper. connect opens
 * the socket; sendSessionKey then fills a fresh random AES key, wraps it with RSA-OAEP and sends
 * it, so later frames are encrypted and decrypted under that key. sendPacket frames, encrypts and
 * writes requests. processPacket decrypts and parses incoming bytes into SendQueue entries in
 * pendingPackets. sendQuery joins the two by sending a request and polling the socket until a
 * reply is queued. The shared state is the stream pair, sessionKey, sequence and the pending
 * queue, and disconnect ends the session.
 */
package com.prironex.hexnetconfig;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class HexNetConnection {

	// abstracts file retrieval and encryption
	// from calling code
	String host;
	private int port;
	Socket socket;
	DataOutputStream output;
	InputStream input;
	/**
	 * connect returns -1 without opening a socket when this is zero or below.
	 */
	private int attemptsLeft;
	/**
	 * Shared by getInstance and getInstanceForHost: whichever runs first creates the object, and
	 * later calls return it whatever arguments they pass.
	 */
	private static HexNetConnection instance; // singleton instance
	// DER-encoded RSA public key (placeholder)
	private static byte[] rsaPublicKeyDer = { };
	// DER-encoded RSA public key (placeholder)
	static final byte[] altRsaKeyDer = { };
	/**
	 * A 16-byte AES-128 key, read by encrypt and decrypt on every call and refilled with random
	 * bytes by sendSessionKey.
	 */
	private byte[] sessionKey;
	/**
	 * Holds SendQueue entries that processPacket appends and sendQuery removes from the front; the
	 * synchronized wrapper keeps single adds and removes consistent across threads.
	 */
	private List pendingPackets;
    /**
     * Takes the first byte of each parsed incoming frame and is then advanced by
     * incrementSequence.
     */
    private byte sequence;
    private byte ivIndex;
    /**
     * Sixteen rows of 16 bytes, one AES block each, used as CBC initialisation vectors; ivIndexFor
     * picks the row from a frame's marker byte, so a frame decrypts only with the row its sender
     * used.
     */
    private byte[][] ivTable =
    {
    	{ 0x0b, (byte) 0x97, (byte) 0xb8, 0x33, 0x5d, (byte) 0x80, (byte) 0xd6, (byte) 0xcb, (byte) 0xea, 0x5f, (byte) 0x88, (byte) 0xa6, 0x59, 0x3b, (byte) 0x8b, 0x3f },
    	{ (byte) 0xa6, (byte) 0xd1, (byte) 0xcc, (byte) 0xbe, (byte) 0xd6, (byte) 0xa1, 0x10, (byte) 0xb2, (byte) 0xe4, (byte) 0x98, 0x66, (byte) 0xfa, 0x2f, 0x2b, 0x14, 0x4a },
    	{ 0x41, (byte) 0xbc, 0x6f, (byte) 0x9f, 0x43, (byte) 0xe4, (byte) 0x98, 0x2a, 0x3f, (byte) 0xe3, (byte) 0x8c, 0x2a, 0x2a, 0x5c, (byte) 0xc4, 0x51 },
    	{ 0x49, (byte) 0x99, (byte) 0x8e, 0xe, (byte) 0xb2, (byte) 0xca, (byte) 0x9b, (byte) 0xdf, (byte) 0xfc, 0x55, (byte) 0x97, (byte) 0xb7, 0x3c, 0x5c, (byte) 0xa9, 0x1d },
    	{ 0x2c, 0x48, (byte) 0x99, (byte) 0x8a, (byte) 0xdc, (byte) 0xd1, 0x25, (byte) 0xa7, (byte) 0xf9, (byte) 0xd5, (byte) 0xc2, 0x1e, (byte) 0xa3, 0x73, 0x36, 0x10 },
    	{ 0x24, (byte) 0xfd, (byte) 0x83, (byte) 0x8f, 0x24, 0x5d, (byte) 0xcf, (byte) 0xaf, (byte) 0xd7, 0x58, 0x6a, 0x36, (byte) 0x9c, (byte) 0xa6, 0x33, 0x49 },
    	{ 0x33, (byte) 0xfb, 0x1f, 0x02, 0x41, 0x00, (byte) 0xe2, 0x79, (byte) 0xc9, 0x5b, (byte) 0xf1, 0x2c, (byte) 0xb7, 0x10, 0x7c, 0x4b },
    	{ 0x7a, 0x7c, 0x65, 0x34, 0x1e, (byte) 0xaa, 0x3b, (byte) 0xd4, 0x4d, (byte) 0xa2, 0x11, (byte) 0x9b, (byte) 0xb8, (byte) 0xd9, (byte) 0xb8, 0x29 },
    	{ 0x26, 0x1c, (byte) 0xf9, 0x2b, 0x21, (byte) 0xa5, (byte) 0x94, (byte) 0x8a, 0x14, (byte) 0xac, 0x60, 0x66, 0x49, 0x4f, 0x34, 0x36 },
    	{ 0x7c, (byte) 0xf2, 0x7d, (byte) 0xba, 0x04, 0x35, (byte) 0xf5, (byte) 0x8c, (byte) 0xeb, 0x39, 0x71, 0x15, (byte) 0xf6, 0x7a, (byte) 0xda, (byte) 0xe8 },
    	{ 0x71, (byte) 0x82, 0x61, (byte) 0xd6, (byte) 0xb6, (byte) 0xb3, 0x02, 0x41, 0x00, (byte) 0xc0, 0x2a, 0x59, (byte) 0xd2, 0x5d, 0x73, 0x1c },
    	{ (byte) 0xf3, (byte) 0xf3, (byte) 0xf3, 0x38, (byte) 0x93, 0x62, (byte) 0xda, 0x10, (byte) 0xd8, 0x6b, (byte) 0xf1, (byte) 0xb9, (byte) 0xbb, 0x6b, (byte) 0xd3, 0x7c },
    	{ 0x14, 0x54, (byte) 0x97, (byte) 0xca, 0x2d, (byte) 0xd5, (byte) 0x85, (byte) 0x85, (byte) 0xd3, (byte) 0xdb, (byte) 0xe1, 0x6a, 0x43, (byte) 0xe7, (byte) 0xb5, (byte) 0xc4 },
    	{ 0x4a, 0x7f, 0x33, 0x44, (byte) 0xf5, (byte) 0x90, 0x6e, (byte) 0x95, (byte) 0xfc, (byte) 0xa4, (byte) 0xc5, (byte) 0x96, (byte) 0xd7, 0x49, (byte) 0xe8, 0x65 },
    	{ 0x65, 0x62, (byte) 0xde, 0x39, 0x36, (byte) 0x91, (byte) 0xe2, (byte) 0xac, (byte) 0xcb, 0x02, 0x41, (byte) 0x00, (byte) 0x8d, (byte) 0xac, 0x4b, (byte) 0xc7 },
    	{ 0x45, 0x3e, (byte) 0x88, (byte) 0xa2, 0x3a, 0x6e, (byte) 0xe9, 0x07, (byte) 0x8a, 0x33, (byte) 0xa9, 0x7f, 0x2a, (byte) 0x80, 0x2b, (byte) 0xb4 }
    };

	/**
	 * The defaults written first are replaced at once by the arguments; attemptsLeft, the key
	 * buffer and the queue keep the values set here.
	 */
	private HexNetConnection(String host, int port) {
		this.host = "192.168.5.95";
		this.port = 12000;
		attemptsLeft = 2;
		sessionKey = new byte[16];
		this.host = host;
		this.port = port;
		pendingPackets = Collections.synchronizedList(new ArrayList());
	}

    public HexNetConnection()
    {
        host = "192.168.5.95";
        port = 12000;
        attemptsLeft = 2;
        sessionKey = new byte[16];
        pendingPackets = Collections.synchronizedList(new java.util.ArrayList());
    }

	/**
	 * Lazily creates the shared instance with the no-argument constructor's defaults.
	 */
	static HexNetConnection getInstance()
	{
		if (instance == null) {
			instance = new HexNetConnection();
		}

		return instance;
	}

	static HexNetConnection getInstanceForHost(String host, int port) {
		// port value is not currently used
		if (instance == null) {
			// When an instance already exists, host is ignored as well and the existing object is
			// returned.
			instance = new HexNetConnection(host, 12000);
		}

		return instance;		
	}

	/**
	 * Resolves host, opens the socket and wraps its streams for sendPacket, processPacket and
	 * disconnect; returns 0 on success or -1 on any failure, with the trace printed.
	 */
	public final int connect(int connectionType)
	{
		try {
			if (attemptsLeft <= 0) {
				return -1;
			}

			port = 11000;
			
			InetAddress serverAddr = InetAddress.getByName(host);			
			
			socket = new Socket(serverAddr, port);
			// With a 30-second read timeout, a silent server makes input.read in sendQuery throw
			// instead of blocking forever, which ends that method's polling.
			socket.setSoTimeout(30000);
			socket.setReuseAddress(true);
			output = new DataOutputStream(socket.getOutputStream());
			input = socket.getInputStream();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	/**
	 * Sends a 28-byte request as command 0x212, then polls the socket up to 250 times, 21 ms
	 * apart, until a reply is queued. For a 0x212 reply with more than 8 payload bytes, byte 0 is
	 * the status and must be 1, or -2 is returned. Bytes 1–4 and 5–8 are decoded big-endian into
	 * out_data0[0] and out_data1[0]. Example: payload 01 00 00 01 00 00 00 00 FF gives 256 and 255
	 * and returns 1.
	 */
	final int sendQuery(byte[] send_data, int send_start, int[] out_data0, int[] out_data1) {
		int checks;
		SendQueue sq;

		byte[] tmp8 = new byte[256];
		byte[] initData = new byte[161];
		// send_data may be at most 161 bytes or arraycopy throws; bytes 24–27 it supplies are
		// overwritten by send_start.
		System.arraycopy(send_data, 0, initData, 0, send_data.length);
		// Big-endian: send_start 0x01020304 becomes bytes 01 02 03 04 at offsets 24–27.
		initData[24] = (byte)(send_start >>> 24);
		initData[25] = (byte)(send_start >> 16);
		initData[26] = (byte)(send_start >> 8);
		initData[27] = (byte)(send_start);
		// Only 28 bytes are sent, which keeps sendPacket on its single-frame path.
		sendPacket(0x212, initData, 28);
		checks = 0;

		while (checks < 250)
		{
			while (pendingPackets.size() == 0 && checks < 250)
			{
				checks++;
				try
				{
					int len;
					// Each read, up to 256 bytes, is passed whole to processPacket as one frame.
					if ((len = input.read(tmp8)) > 0)
					{
						processPacket(tmp8, (short)len);
					}

					Thread.sleep(21);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Any exception, including the socket timeout, stops polling; with nothing
					// queued the method then returns -1.
					break;
				}
			}

			if (pendingPackets.size() == 0)
			{
				return -1;
			}

			// Replies are taken oldest first; an entry whose command is neither 0x212 nor 4 is
			// dropped and polling resumes with the remaining check budget.
			sq = (SendQueue)pendingPackets.remove(0);
			if (sq.seq == 0x212)
			{
				if (sq.items.size() > 8)
				{
					byte retval;
					if ((retval = ((Byte)sq.items.get(0)).byteValue()) != 1)
					{
						return -2;
					}
					int val0;
					int val1;

					val0 = (((int)((Byte)sq.items.get(1)).byteValue()) & 0xFF) << 24;
					val0 |=(((int)((Byte)sq.items.get(2)).byteValue()) & 0xFF) << 16;
					val0 |=(((int)((Byte)sq.items.get(3)).byteValue()) & 0xFF) << 8;
					val0 |=(((int)((Byte)sq.items.get(4)).byteValue()) & 0xFF);
					out_data0[0] = val0;

					val1 = (((int)((Byte)sq.items.get(5)).byteValue()) & 0xFF) << 24;
					val1 |=(((int)((Byte)sq.items.get(6)).byteValue()) & 0xFF) << 16;
					val1 |=(((int)((Byte)sq.items.get(7)).byteValue()) & 0xFF) << 8;
					val1 |=(((int)((Byte)sq.items.get(8)).byteValue()) & 0xFF);
					out_data1[0] = val1;

					return retval;
				}
				// A 0x212 reply with 8 or fewer bytes returns 0 and leaves both output arrays
				// untouched.
				return 0;
			}
			else if (sq.seq == 4)
			{
				return -1;
			}
		}

		// Reached when the 250 checks run out just after an entry with another command was
		// dropped.
		return 0;
	}
	
	/**
	 * Performs an HTTP GET and reads the body into buf[0], which must hold at least 45456 bytes.
	 * It returns the byte count, -1 for a non-200 status or -2 on an exception. Reading stops at
	 * the content length, the 45456-byte cap or 75 attempts. Example: a 1000-byte body arriving as
	 * 400, 400 and 200 gives ind 400, 800, then 1000 and returns 1000.
	 */
	static int downloadFile(String REQUEST_URL, String userAgent, int size, byte[][] buf) {
		int attempts;
		
		try {
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(REQUEST_URL);

		// add request header
		request.addHeader("User-Agent", userAgent);
		request.addHeader("Accept-Language", "en-US,en;q=0.5");
		request.addHeader("Connection","Keep-Alive");

		HttpResponse response = client.execute(request);

		System.out.println("\nSending 'GET' request to URL : " + REQUEST_URL);
		System.out.println("Response Code : " + 
		                response.getStatusLine().getStatusCode());

		if (response.getStatusLine().getStatusCode() != 200) {
			return -1;
		}
		InputStream is = response.getEntity().getContent();
		
		long content_len = response.getEntity().getContentLength();
		
		System.out.println("content length:" + content_len);
	 
        // A negative length means the server sent none, so the buffer cap becomes the only size
        // limit.
        if (content_len < 0) {
        	// length unknown
        	content_len = 45456;
        }
		
        int ind = 0;
		int total = 0;
		attempts = 0;
		
		do
		{
			attempts++;

			
			try {
				if (attempts < 2) {
					Thread.sleep(105);  // longer delay before the first read
				}
				else {
					Thread.sleep(25);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// At end of stream read returns -1 and ind stays put, so a short body keeps looping
			// until attempt 75, about 105 + 74 × 25 = 1955 ms of sleeping.
			if ((total = is.read(buf[0], ind, 45456 - ind)) > 0) {
				ind +=total;
			}
			
			System.out.println("ind:" + ind);
			
		} while ((ind < content_len) && (ind < 45456) && (attempts < 75));
		
		return ind;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return -2;
	}
	

	/**
	 * Builds frames as marker, marker copy, command (2 bytes), total size (2), chunk length (1)
	 * and payload, then encrypts everything after the two markers. Returns 0 on success, -8 if
	 * encryption fails, and -5 or -4 if the write fails on the chunked or single path. Example:
	 * TX_size 28 gives 33 plaintext bytes, rounded to 48 cipher bytes, so a 50-byte frame.
	 */
	final int sendPacket(int command, byte[] data, int TX_size)
	{
		byte[] tmp256 = new byte[256];
        short len;
		int initial;
		
		tmp256[0] = (byte)(-17);
		tmp256[1] = (byte)(-17);
		byte[] tmp2 =  new byte[2];
		
		(new Random()).nextBytes(tmp2);
		
		// The marker lies in 0xE0–0xEF with a random low nibble; processPacket recognises
		// encrypted frames by this pair, and the nibble selects the IV row, so every chunk of one
		// call shares a row.
		tmp256[0] = (byte) (0xE0 | (tmp2[0] & 0x0F));
		tmp256[1] = tmp256[0];
		
		// set header (rewritten for every chunk when the data is split)
		
		tmp256[2] = (byte) (command >> 8);
        tmp256[3] = (byte) command;
		tmp256[4] = (byte) (TX_size >> 8); // size of total data to send
        tmp256[5] = (byte) TX_size;
        
        System.out.println(String.format("send tcp msg:%d resp:%d command:%d TX_size:%d\n", tmp256[0], tmp256[1], command, TX_size));
        
        initial = 0;
       
        // Payloads over 220 bytes go out as several frames; 500 bytes become chunks of 220, 220
        // and 60, each repeating the header with its own chunk length.
        if (TX_size > 220)
        {
            // send data in chunks of at most 220 bytes
            len = (short)220;
	        while (initial < TX_size)
	        {
	            tmp256[2] = (byte) (command >> 8);
	            tmp256[3] = (byte) command;
	            tmp256[4] = (byte) (TX_size >> 8); // size of total data to send
	            tmp256[5] = (byte) TX_size;
	            tmp256[6] = (byte)len; // size of current data chunk
	            System.arraycopy(data, initial, tmp256, 7, len);
	            byte[][] enc_data = new byte[1][256];
	            int[] out_size = new int[1];
	            // The five header bytes after the markers are encrypted with the payload;
	            // enc_data[0] is a new zeroed array, so encrypt's rounding pads with zeros.
	            out_size[0] = (int)((len & 255) + 5);
	            System.arraycopy(tmp256, 2, enc_data[0], 0, out_size[0]);
	            
	            if (encrypt(enc_data[0], enc_data, out_size ,ivIndexFor(tmp256[0])) < 0)
	            {
	                System.out.println("packet encryption failed");
	                return(-8);
	            }
	            
	            System.arraycopy(enc_data[0], 0, tmp256, 2, out_size[0]);
	            // (out_size − 5) + 7 equals out_size + 2, the two plain marker bytes plus the
	            // cipher text.
	            byte[] send_data = new byte[(int)((out_size[0] - 5) & 255) + 7];
	            System.arraycopy(tmp256, 0, send_data, 0, (int)((out_size[0] - 5)&255) + 7);
	            
	            try {
					output.write(send_data);
				} catch (Exception e) {
					e.printStackTrace();
					return(-5);
				}
	            incrementSequence();
	            initial += len;
	            len = (short)(TX_size - initial);
	            
	            if (len > 220)
	            {
	                len = (short)220;
	            }
	
	        } // end for send data over multiple packets
        }  
        else
        {       
            // Casting through byte makes sizes 128–220 negative, so each later use masks with 255
            // to recover the unsigned count.
            len = (byte)TX_size;
            tmp256[6] = (byte)len; // size of current data chunk
            System.arraycopy(data, 0, tmp256, 7, (int)(len & 255));

            byte[][] enc_data = new byte[1][256];
            int[] out_size = new int[1];
            out_size[0] = (int)((len & 255) + 5);
            System.arraycopy(tmp256, 2, enc_data[0], 0, out_size[0]);
            
            if (encrypt(enc_data[0], enc_data, out_size, ivIndexFor(tmp256[0])) < 0)
            {
                System.out.println("packet encryption failed");
                return -8;
            }
            
            System.arraycopy(enc_data[0], 0, tmp256, 2, out_size[0]);
                
            byte[] send_data = new byte[(int)((out_size[0] - 5) & 255) + 7];
            System.arraycopy(tmp256, 0, send_data, 0, (int)((out_size[0] - 5)&255) + 7);
            
	        try {
				output.write(send_data);
			} catch (Exception e) {
				e.printStackTrace();
				
				return -4;
			}
	        
	        incrementSequence();
        
        }
        
        int i = 0;
		
		return i;
	}

	/**
	 * Decrypts and parses one received frame, then queues its command and payload bytes as a
	 * SendQueue entry. Frames without an equal E-marker pair are parsed as plain text. Returns -1
	 * for frames under 7 bytes or whose item count exceeds the bytes present, and 0 otherwise.
	 */
	final int processPacket(byte[] temp, short _byteCount) {
		byte in_sequence;
		short command;
        byte item_count;
        int inc;
		
        System.out.println("got control packet\n");
        
        if ((_byteCount > 2) && (temp[0] == temp[1]) && ((temp[0] & 0xF0) == 0xE0))
        { 
            // encrypted packet: two equal marker bytes followed by the cipher text
            int[] outSize = new int[1];
            byte[] in = new byte[256];
            outSize[0] = _byteCount - 2;
            // Caps the size at the length of in.
            if (outSize[0] > 256) outSize[0] = 256;
            
            System.out.print("enc data:\n");
            
            for (int i = 0; i < outSize[0] + 2; i++)
            {
            	System.out.print(String.format("%02X, ", temp[i]));
            }
            
            System.out.print("\n");
            
            byte[][] out = new byte[1][];
                    
            System.arraycopy(temp, 2, in, 0, _byteCount - 2);
            // The IV row comes from the received marker, mirroring sendPacket; decrypt rounds the
            // size up to whole blocks, which the next check trims back.
            decrypt(in, out, outSize, ivIndexFor(temp[0]));

            if (outSize[0] > _byteCount - 2)
            {
                outSize[0] = _byteCount - 2;
            	System.out.print(String.format("len:%d\n", _byteCount));
            }
            
            System.arraycopy(out[0], 0, temp, 2, outSize[0]);
            
            _byteCount = (short)(outSize[0] + 2);
            
    		// data following the first message's blocks is handed
    		// to a separate thread, keeping a copy of it
    		
        	int si;
        	int mul;
        		
    		// The first message fills item_count + 5 bytes rounded up to 16; item_count 9 gives
    		// 14, rounded to 16.
    		item_count = temp[6];
    		
    		si = item_count & 255;
    		
    		si += 5;
    		
    		mul = 16;
    		int remainder = si % mul;
    		si /= mul;
    		
    		if (remainder != 0)
    		{
    			si++;
    		}

    		si *= mul;
    		
    		// Cipher bytes after the first message go to a DelayedSendTask on a new thread;
    		// because in still holds the received cipher text, that data is handed over
    		// undecrypted. Example: _byteCount 50 with si 16 passes a length of 32.
    		if (_byteCount > si + 2)
    		{
    			byte[] temp3 = new byte[256];
    			
    			System.arraycopy(in, si, temp3, 0, (int)(_byteCount - si));
    			
    			Thread t_temp;
    			DelayedSendTask t = new DelayedSendTask(this, temp3, (short)(_byteCount - (si + 2)));
    			t_temp = new Thread(t);
    			t_temp.start();
    			
    		}
    	
        }
        
        // queue 'any' received packet (for processing later)
        
		if (_byteCount < 7)
		{
			// Frames shorter than the seven-byte header are dropped without being queued.
			return -1;
		}
  
        in_sequence = temp[0];

        // The command is read big-endian from bytes 2–3.
        command = (short) (((temp[2] & 255) << 8) | (temp[3] & 255));
        item_count = temp[6];
        // item_count is a signed byte, so counts of 128 and above pass this check; the bound
        // inside the loop below keeps reads within the received bytes.
        if (item_count > _byteCount - 7)
        {
        	System.out.println("bad packet size");
        	return(-1);
        }
 
        // The received marker becomes the current sequence, which is then advanced.
        sequence = in_sequence;
        incrementSequence();
        
        // seq carries the command that sendQuery matches, and items carries the payload as Byte
        // objects.
        SendQueue queue_item = new SendQueue(this);
        queue_item.seq = command;

        for (inc = 0; inc < (item_count & 255); inc++) 
        {
        	if (inc < _byteCount - 7)
        	{
        		queue_item.items.add(new Byte(temp[inc + 7]));
        	}
        }
        

        pendingPackets.add(queue_item);
 
        return 0;
	}

	/**
	 * Skips zero on wraparound: 0xFF (-1) becomes 0, which is replaced by 1.
	 */
	private void incrementSequence() {
		sequence++;
		if (sequence == 0) {
			sequence = 1;
		}
	}

	/**
	 * Maps a marker's low nibble n to row (n + 1) mod 16, so 0xE5 selects row 6 and 0xEF selects
	 * row 0.
	 */
	private static byte ivIndexFor(byte sequence) {
		byte ivIndex;
		
		ivIndex = (byte) ((sequence & 0x0F) + 1);
		ivIndex &=15;
		return ivIndex;
	}

	/**
	 * Builds a new AES/CBC/NoPadding cipher per call from sessionKey and the chosen IV row. It
	 * rounds out_size up to whole 16-byte blocks, because NoPadding rejects partial blocks. It
	 * then encrypts that many bytes of plain_data, which must be at least that long, and reports
	 * the padded size back through out_size. Example: 33 becomes 48. Returns -1 if setup fails and
	 * -2 if encryption fails.
	 */
	private int encrypt(byte[] plain_data, byte[][] out_data, int[] out_size, byte ivIndex) {
		byte[] in;
		Cipher cipher;

		this.ivIndex = ivIndex;

		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			SecretKey key = new SecretKeySpec(sessionKey, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, key,
					new IvParameterSpec(ivTable[this.ivIndex]));			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		// round size up to 16-byte blocks
		int totalBlocks = (int)(out_size[0] / 16);  
		int remainder = out_size[0] % 16;
		if (remainder != 0) {
			totalBlocks++;
		}
			
		out_size[0] = (int)(totalBlocks << 4);
		
		in = new byte[out_size[0]];
		System.arraycopy(plain_data, 0, in, 0, out_size[0]);
		try {
			out_data[0] = cipher.doFinal(in);
		}
		catch (Exception e) {
			e.printStackTrace();
			return -2;
		}
		
		return 0;

	}

	/**
	 * Mirrors encrypt in decrypt mode, rounding out_size up to whole blocks the same way; returns
	 * -1 or -2 on setup or decryption failure.
	 */
	private int decrypt(byte[] enc_data, byte[][] out_data, int[] out_size, byte ivIndex) {
		byte[] in;
		this.ivIndex = ivIndex;
		Cipher cipher;

		
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			SecretKey key = new SecretKeySpec(sessionKey, "AES");
			cipher.init(Cipher.DECRYPT_MODE, key,
					new IvParameterSpec(ivTable[this.ivIndex]));			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		// round size up to 16-byte blocks
		int totalBlocks = (int)(out_size[0] / 16);  
		int remainder = out_size[0] % 16;
		if (remainder != 0) {
			totalBlocks++;
		}
			
		out_size[0] = (int)(totalBlocks << 4);
		
		in = new byte[out_size[0]];
		System.arraycopy(enc_data, 0, in, 0, out_size[0]);
		try {
			out_data[0] = cipher.doFinal(in);
		}
		catch (Exception e) {
			e.printStackTrace();
			return -2;
		}
		
		return 0;
	}

	/**
	 * Replaces sessionKey with 16 fresh random bytes before any RSA work, so the local key changes
	 * even if wrapping fails. It encrypts a copy with RSA-OAEP (SHA-256) through the BouncyCastle
	 * provider and writes 0xEF 0xEF followed by the cipher text. Returns 0 on success or -1 on any
	 * exception.
	 */
	final int sendSessionKey() {
		
        byte[] buffer = new byte[16];
        (new SecureRandom()).nextBytes(sessionKey);
        System.arraycopy(sessionKey, 0, buffer, 0, 16);
        
        try {
        // Adding the provider again when it is already installed has no effect.
        Security.addProvider(new BouncyCastleProvider());
		Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA256AndMGF1Padding", "BC");
		SecureRandom random = new SecureRandom();

		// The DER bytes are parsed as an ASN.1 sequence of modulus and public exponent, then
		// rebuilt into a JCA public key.
		RSAPublicKeyStructure pks = new RSAPublicKeyStructure((ASN1Sequence) ASN1Sequence.fromByteArray(rsaPublicKeyDer));

		RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(pks.getModulus(),
				pks.getPublicExponent());

		KeyFactory factory = KeyFactory.getInstance("RSA");
		RSAPublicKey pub = (RSAPublicKey)factory.generatePublic(publicKeySpec);
		cipher.init(Cipher.ENCRYPT_MODE, pub, random);

		byte[] encrypted = cipher.doFinal(buffer);
		
		byte[]  data_to_send = new byte[encrypted.length + 2];
		System.arraycopy(encrypted, 0, data_to_send, 2, encrypted.length);
		data_to_send[0] = (byte)(0xef);
		data_to_send[1] = (byte)(0xef);
		
		// send session key to host
		output.write(data_to_send);


		return 0;
        } catch (Exception e) {
        	e.printStackTrace();
        	return -1;
        }
	}
	
	/**
	 * Writes a 7-byte unencrypted release frame and closes the socket; if that fails, the socket
	 * is still closed and a second failure is swallowed, which includes the case where connect
	 * never set the fields.
	 */
	public final void disconnect()
	{
		// send release packet
		try
		{
			byte[] temp128t = new byte[7];

			temp128t[0] = 0x01;
			temp128t[1] = 0x00;
			temp128t[2] = 0x00;
			temp128t[3] = 0x00;
			temp128t[4] = 0x00;
			temp128t[5] = 0x00;
			temp128t[6] = 0x00;
			output.write(temp128t);
			socket.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				socket.close();
			}
			catch (Exception e2)
			{
			}
		}
		
		return;
	}
	
}
