package com.mirabex.media.utils.packets;

/**
 * The source failed too often and is given up.
 */
public class FatalPacketType extends PacketType
{
}
