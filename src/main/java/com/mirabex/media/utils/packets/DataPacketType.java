package com.mirabex.media.utils.packets;

/**
 * Audio bytes were read.
 */
public class DataPacketType extends PacketType
{
}
