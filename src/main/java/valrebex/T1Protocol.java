/*
 * The ISO 7816-3 T=1 block protocol over a Transceiver that carries one block per call (such as a
 * CCID XfrBlock at TPDU level). transceive cuts the APDU into I-blocks of at most IFSC bytes,
 * chains them, collects the card's chained I-blocks into the response APDU, answers waiting-time
 * and IFS requests, repeats blocks the card asks for, and checks the LRC of every block. The send
 * and receive sequence numbers live in the object across calls.
 */
package valrebex;

public class T1Protocol implements CardProtocol {
    // Prologue field offsets and sizes
    private static final int NAD = 0;
    private static final int PCB = 1;
    private static final int LEN = 2;
    private static final int INF = 3;
    private static final int PROLOGUE = 3;
    private static final int MAX_INF = 254;
    private static final int DEFAULT_IFSC = 32;

    // PCB encodings
    private static final int I_NS = 0x40;
    private static final int I_MORE = 0x20;
    private static final int R_BLOCK = 0x80;
    private static final int R_NR = 0x10;
    private static final int R_ERROR_EDC = 0x01;
    private static final int S_BLOCK = 0xC0;
    private static final int S_RESPONSE = 0x20;
    private static final int S_IFS = 0x01;
    private static final int S_WTX = 0x03;

    /** How often one block may be repeated or answered with an error before giving up. */
    private static final int MAX_RETRIES = 3;

    // Results of transceive: 0, or -1 when the transport fails, -2 for a protocol failure, -3
    // when the response buffer is too small and -4 for bad arguments.
    private static final int OK = 0;
    private static final int ERR_TRANSPORT = -1;
    private static final int ERR_PROTOCOL = -2;
    private static final int ERR_OVERFLOW = -3;
    private static final int ERR_ARGUMENT = -4;

    // Results of one block exchange
    private static final int BLOCK_VALID = 0;
    private static final int BLOCK_INVALID = 1;
    private static final int BLOCK_TRANSPORT = 2;

    private final Transceiver transceiver;

    /** N(S) of the next I-block this side sends. */
    private int sendSequence = 0;
    /** N(S) expected on the next I-block from the card. */
    private int receiveSequence = 0;
    /** Largest INF the card accepts; the ATR value, changed by S(IFS request). */
    private int ifsc = DEFAULT_IFSC;

    // Received block and its length; the transport writes both length slots.
    private final byte[] rx = new byte[512];
    private final int[] rxLength = new int[2];

    public T1Protocol(Transceiver transceiver) {
        this.transceiver = transceiver;
    }

    /**
     * Sets the card's information field size from the ATR; values outside 1..254 fall back to
     * the default 32.
     */
    public void setIfsc(int value) {
        ifsc = (value >= 1 && value <= MAX_INF) ? value : DEFAULT_IFSC;
    }

    @Override
    public int getType() {
        return 1;
    }

    /**
     * Hands the bytes to the transceiver without any T=1 framing.
     */
    @Override
    public int transmit(byte[] command, int commandLength, byte[] response, int[] responseLength) {
        return transceiver.transceive(command, commandLength, response, responseLength);
    }

    /**
     * Sends the APDU as T=1 blocks and returns the card's response APDU in response, with its
     * length in responseLength[0]. Returns 0 on success; on failure responseLength[0] is 0 and the
     * result is negative: -1 transport failure, -2 protocol failure, -3 response buffer too small,
     * -4 bad arguments.
     */
    @Override
    public int transceive(byte[] apdu, int apduLength, byte[] response, int[] responseLength) {
        responseLength[0] = 0;
        if (apdu == null || apduLength < 0 || apduLength > apdu.length || response == null) {
            return ERR_ARGUMENT;
        }
        int r = exchangeApdu(apdu, apduLength, response, responseLength);
        if (r != OK) {
            responseLength[0] = 0;
        }
        return r;
    }

    private int exchangeApdu(byte[] apdu, int apduLength, byte[] response, int[] responseLength) {
        byte[] iBlock = new byte[PROLOGUE + MAX_INF + 1];
        byte[] tx = new byte[PROLOGUE + MAX_INF + 1];
        int offset = 0;
        int chunk = Math.min(ifsc, apduLength);
        boolean more = chunk < apduLength;
        int iBlockLength = buildBlock(iBlock, iBlockPcb(more), apdu, offset, chunk);
        System.arraycopy(iBlock, 0, tx, 0, iBlockLength);
        int txLength = iBlockLength;

        boolean sending = true;
        int total = 0;
        int retries = 0;

        while (true) {
            int status = exchangeBlock(tx, txLength);
            if (status == BLOCK_TRANSPORT) {
                return ERR_TRANSPORT;
            }
            if (status == BLOCK_INVALID) {
                // Ask the card to repeat its last block.
                if (++retries > MAX_RETRIES) {
                    return ERR_PROTOCOL;
                }
                txLength = buildBlock(tx, rBlockPcb() | R_ERROR_EDC, null, 0, 0);
                continue;
            }

            int pcb = rx[PCB] & 0xFF;
            int infLength = rx[LEN] & 0xFF;

            if ((pcb & 0x80) == 0) {
                // I-block from the card
                if (sending) {
                    if (more) {
                        // The card must acknowledge a chained block with an R-block first.
                        return ERR_PROTOCOL;
                    }
                    // The card's answer acknowledges our last I-block.
                    sendSequence ^= 1;
                    sending = false;
                }
                int ns = (pcb & I_NS) != 0 ? 1 : 0;
                if (ns != receiveSequence) {
                    // A repeat of a block already taken, so our acknowledgement got lost.
                    if (++retries > MAX_RETRIES) {
                        return ERR_PROTOCOL;
                    }
                    txLength = buildBlock(tx, rBlockPcb(), null, 0, 0);
                    continue;
                }
                if (total + infLength > response.length) {
                    return ERR_OVERFLOW;
                }
                System.arraycopy(rx, INF, response, total, infLength);
                total += infLength;
                receiveSequence ^= 1;
                retries = 0;
                if ((pcb & I_MORE) != 0) {
                    // Acknowledge the chained block and ask for the next one.
                    txLength = buildBlock(tx, rBlockPcb(), null, 0, 0);
                    continue;
                }
                responseLength[0] = total;
                return OK;
            }

            if ((pcb & S_BLOCK) == R_BLOCK) {
                int nr = (pcb & R_NR) != 0 ? 1 : 0;
                if (sending) {
                    if (more && nr != sendSequence && (pcb & 0x0F) == 0) {
                        // Chained block acknowledged: send the next part of the APDU.
                        sendSequence ^= 1;
                        offset += chunk;
                        chunk = Math.min(ifsc, apduLength - offset);
                        more = offset + chunk < apduLength;
                        iBlockLength = buildBlock(iBlock, iBlockPcb(more), apdu, offset, chunk);
                        System.arraycopy(iBlock, 0, tx, 0, iBlockLength);
                        txLength = iBlockLength;
                        retries = 0;
                        continue;
                    }
                    // Anything else asks for the current I-block again.
                    if (++retries > MAX_RETRIES) {
                        return ERR_PROTOCOL;
                    }
                    System.arraycopy(iBlock, 0, tx, 0, iBlockLength);
                    txLength = iBlockLength;
                    continue;
                }
                // While receiving, the card asks for our last R-block again.
                if (++retries > MAX_RETRIES) {
                    return ERR_PROTOCOL;
                }
                txLength = buildBlock(tx, rBlockPcb(), null, 0, 0);
                continue;
            }

            // An S-block other than WTX or IFS (such as ABORT) ends the exchange.
            return ERR_PROTOCOL;
        }
    }

    private int iBlockPcb(boolean more) {
        return (sendSequence == 0 ? 0 : I_NS) | (more ? I_MORE : 0);
    }

    // R-block acknowledging (or asking again for) the card's block N(S) = receiveSequence.
    private int rBlockPcb() {
        return R_BLOCK | (receiveSequence == 0 ? 0 : R_NR);
    }

    /**
     * Sends one block and reads the reply into rx, answering any S(WTX request) and S(IFS
     * request) on the way, so the reply left in rx is never one of those two.
     */
    private int exchangeBlock(byte[] block, int length) {
        byte[] out = block;
        int outLength = length;
        int requests = 0;
        while (true) {
            rxLength[0] = rx.length;
            rxLength[1] = 0;
            int r;
            try {
                r = transceiver.transceive(out, outLength, rx, rxLength);
            } catch (RuntimeException e) {
                return BLOCK_TRANSPORT;
            }
            if (r != 0) {
                return BLOCK_TRANSPORT;
            }
            if (!isValidBlock()) {
                return BLOCK_INVALID;
            }
            int pcb = rx[PCB] & 0xFF;
            if ((pcb & S_BLOCK) != S_BLOCK || (pcb & S_RESPONSE) != 0) {
                return BLOCK_VALID;
            }
            int type = pcb & 0x1F;
            if (type != S_WTX && type != S_IFS) {
                return BLOCK_VALID;
            }
            // Guards against a card that keeps asking forever.
            if (++requests > 64) {
                return BLOCK_INVALID;
            }
            int value = rx[INF] & 0xFF;
            if (type == S_IFS) {
                ifsc = value;
            }
            byte[] answer = new byte[PROLOGUE + 2];
            outLength = buildBlock(answer, S_BLOCK | S_RESPONSE | type, rx, INF, 1);
            out = answer;
        }
    }

    /**
     * Checks the block in rx: length matching LEN, LEN not 255, LRC right, and the one-byte INF
     * that S(IFS) and S(WTX) carry.
     */
    private boolean isValidBlock() {
        int length = rxLength[0];
        if (length < PROLOGUE + 1 || length > rx.length) {
            return false;
        }
        int infLength = rx[LEN] & 0xFF;
        if (infLength > MAX_INF || length != PROLOGUE + infLength + 1) {
            return false;
        }
        if (lrc(rx, length - 1) != rx[length - 1]) {
            return false;
        }
        int pcb = rx[PCB] & 0xFF;
        if ((pcb & S_BLOCK) == S_BLOCK && (pcb & S_RESPONSE) == 0) {
            int type = pcb & 0x1F;
            if (type == S_IFS) {
                int value = infLength == 1 ? rx[INF] & 0xFF : 0;
                return value >= 1 && value <= MAX_INF;
            }
            if (type == S_WTX) {
                return infLength == 1;
            }
        }
        return true;
    }

    /**
     * Writes NAD 0, pcb, LEN, count bytes of inf from offset, and the LRC into block; returns the
     * block length.
     */
    private static int buildBlock(byte[] block, int pcb, byte[] inf, int offset, int count) {
        block[NAD] = 0;
        block[PCB] = (byte) pcb;
        block[LEN] = (byte) count;
        if (count > 0) {
            System.arraycopy(inf, offset, block, INF, count);
        }
        block[PROLOGUE + count] = lrc(block, PROLOGUE + count);
        return PROLOGUE + count + 1;
    }

    // XOR of the first length bytes.
    private static byte lrc(byte[] data, int length) {
        int x = 0;
        for (int i = 0; i < length; i++) {
            x ^= data[i];
        }
        return (byte) x;
    }
}
