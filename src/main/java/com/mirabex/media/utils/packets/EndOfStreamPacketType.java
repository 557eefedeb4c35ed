package com.mirabex.media.utils.packets;

/**
 * The source has ended and every byte was read.
 */
public class EndOfStreamPacketType extends PacketType
{
}
