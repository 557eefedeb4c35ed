package com.mirabex.media.decoder;

/**
 * Type 1 decodes AAC in ADTS frames, type 2 MP3; null for another type.
 */
public class DecoderFactory
{
	public Decoder createDecoder(int type)
	{
		switch (type)
		{
			case 1:
				return new AacDecoder();
			case 2:
				return new Mp3Decoder();
			default:
				return null;
		}
	}
}
