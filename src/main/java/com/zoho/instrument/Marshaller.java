/*
 * Converts metrics to and from MessagePack maps. marshall builds the map through MarshallerV1 and
 * tags it with version 1 under the VERSION key. unmarshall reads one map from a stream, reads that
 * tag and hands the map to MarshallerV1.
 */
package com.zoho.instrument;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.msgpack.MessagePack;
import org.msgpack.type.IntegerValue;
import org.msgpack.type.MapValue;
import org.msgpack.type.ValueFactory;

public class Marshaller {

	final static Integer VERSION = -13;
	
	public static Object unmarshall(InputStream is) throws Exception {
		MessagePack messagePack = new MessagePack();
		// The stream must start with a MessagePack map; any other value fails the cast.
		MapValue mapValue = (MapValue)messagePack.read(is);
		int version = checkVersion(mapValue);
		return unmarshall(mapValue,version);
	}
	
	public static Map marshall(Object metrics) throws Exception {
		Map map = MarshallerV1.marshall(metrics);
		map.put(VERSION,1);//current version is 1
		return map;
	}
	
	public static void writeDataToOutputStream(Map map,OutputStream out) throws IOException {
		MessagePack pk = new MessagePack();
		pk.write(out,map);
	}
	
	private static int checkVersion(MapValue mapValue) {
		// A map without the VERSION entry is treated as version 0.
		IntegerValue intValue = (IntegerValue)mapValue.get(ValueFactory.createIntegerValue(VERSION));
		if(intValue == null) {
			return 0;//no version entry present
		}
		return intValue.getInt();
	}
	
	private static Object unmarshall(MapValue mapValue,int version) throws Exception {
		switch(version) {
			case 0:
				return MarshallerV1.unmarshall(mapValue);
			default:
				return MarshallerV1.unmarshall(mapValue);
		}
	}
	
}
