package com.mirabex.media.utils.packets;

/**
 * What a read of a packet stream met; readers compare the classes.
 */
public abstract class PacketType
{
	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}
}
