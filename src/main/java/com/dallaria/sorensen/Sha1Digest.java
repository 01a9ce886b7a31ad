package com.dallaria.sorensen;

// Sha1Digest implements SHA-1 hashing over the low byte of each
// character of the input strings.
class Sha1Digest
{
    // words to store the message schedule.
    private long words[] = new long[80];

    // h0 to h4 to store the message digest.
    private long h0 = 0x67452301L;
    private long h1 = 0xEFCDAB89L;
    private long h2 = 0x98BADCFEL;
    private long h3 = 0x10325476L;
    private long h4 = 0xC3D2E1F0L;

    // message length in bytes.
    private long byteCount = 0L;

    private void processBlock()
    {
        long um = 0xFFFFFFFFL;

        // Unsigned 32-bit values are held in longs.
        long temp, a, b, c, d, e, f, k, tmp;

        for(int i = 16; i < 80; i++)
        {
            // Prepare a message schedule.
            temp = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
            temp &= um;
            words[i] = ((temp << 1) + ((temp >> 31) & 1)) & um;
        }

        // Initialise hash buffers.
        a = h0;
        b = h1;
        c = h2;
        d = h3;
        e = h4;

        for(int i = 0; i < 80; i++)
        {
            // Process over 80 rounds.
            if(i < 20)
            {
                f = b & c | (um - b) & d;
                k = 0x5A827999L;
            }
            else
            if(i < 40)
            {
                f = b ^ c ^ d;
                k = 0x6ED9EBA1L;
            }
            else if(i < 60)
            {
                f = b & c | b & d | c & d;
                k = 0x8F1BBCDCL;
            }
            else
            {
                f = b ^ c ^ d;
                k = 0xCA62C1D6L;
            }

            tmp = ((a << 5) + ((a >> 27) & 0x1F) + f + e + k + words[i]);
            tmp &= um;
            e = d;
            d = c;
            c = ((b << 30) + ((b >> 2) & 0x3FFFFFFF));
            c &= um;
            b = a;
            a = tmp;
        }

        // Add the working vars to the states.
        h0 += a;
        h0 &= um;
        h1 += b;
        h1 &= um;
        h2 += c;
        h2 &= um;
        h3 += d;
        h3 &= um;
        h4 += e;
        h4 &= um;
    }

    // String add to message buffer.
    void update(String input)
    {
        int c;
        long um = 0xFFFFFFFFL;

        for(int i = 0; i < input.length(); i++)
        {
            c = ((int)((byteCount & 0x3F) >> 2));
            words[c] = (words[c] << 8) + (int)(input.charAt(i) & 0xFF);
            if((byteCount & 0x3F) == 0x3F)
            {
                processBlock();
            }

            byteCount = (byteCount + 1) & um;
        }
    }

    public void finish()
    {
        long length = (byteCount << 3) & 0xFFFFFFFFL;
        int c = ((int)((byteCount & 0x3F) >> 2));
        words[c] = (words[c] << 8) + 0x80;
        words[c] &= 0xFFFFFFFFL;

        if((byteCount & 0x3F) == 0x3F)
        {
            processBlock();
        }

        for(byteCount = (byteCount + 1) & 0xFFFFFFFFL; (byteCount & 0x3F) != 56; byteCount = (byteCount + 1) & 0xFFFFFFFFL)
        {
            c = ((int)((byteCount & 0x3F) >> 2));
            words[c] = words[c] << 8;
            words[c] &= 0xFFFFFFFFL;
            if((byteCount & 0x3F) == 0x3F)
            {
                processBlock();
            }
        }

        words[14] = 0x00;
        words[15] = length;
        processBlock();
    }

    // Accessor methods to obtain computed parameters.
    long getH0()
    {
        return h0;
    }

    long getH1()
    {
        return h1;
    }

    long getH2()
    {
        return h2;
    }

    long getH3()
    {
        return h3;
    }

    long getH4()
    {
        return h4;
    }
}
