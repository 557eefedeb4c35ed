package com.mirabex.media.utils.packets;

/**
 * The source was connected again; no bytes.
 */
public class ReconnectedPacketType extends PacketType
{
}
