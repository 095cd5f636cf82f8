package com.bravotix.nmp3000quicktracker.tracking

import android.location.Location
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Client side of the Teltonika TCP protocol (Codec 8). The constructor connects and throws
 * on failure; each location goes out as one packet holding a single AVL record.
 */
class Tracker(ip: String, port: Int) {
    companion object {
        private const val CONNECT_TIMEOUT = 5000
        private const val READ_TIMEOUT = 5000
        private const val CODEC_8 = 0x08
        private const val IO_MOTOR = 1 // DIN1
        private const val IO_SIREN = 2 // DIN2

        /**
         * CRC-16/IBM: reflected polynomial 0xA001, initial value 0.
         */
        fun crc16(data: ByteArray): Int {
            var crc = 0
            for (b in data) {
                crc = crc xor (b.toInt() and 0xFF)
                for (i in 0 until 8) {
                    crc = if ((crc and 1) != 0) (crc ushr 1) xor 0xA001 else crc ushr 1
                }
            }
            return crc
        }
    }

    private val socket = Socket()

    init {
        try {
            socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT)
            socket.soTimeout = READ_TIMEOUT
        } catch (e: IOException) {
            stopConnection()
            throw e
        }
    }

    private val output = DataOutputStream(socket.getOutputStream())
    private val input = DataInputStream(socket.getInputStream())

    /**
     * Sends the id as a 2-byte length followed by its ASCII bytes.
     */
    @Throws(IOException::class)
    fun sendImei(id: String) {
        val bytes = id.toByteArray(Charsets.US_ASCII)
        output.writeShort(bytes.size)
        output.write(bytes)
        output.flush()
    }

    /**
     * Reads one byte: 1 gives true, any other byte false, end of stream or a timeout null.
     */
    fun checkAck(): Boolean? {
        return try {
            val b = input.read()
            if (b < 0) null else b == 1
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Sends one Codec 8 packet and returns whether the record carried a fix.
     */
    @Throws(IOException::class)
    fun sendLocation(record: LocationWithMotorAndSiren): Boolean {
        val location: Location? = record.location
        val hasFix = location != null && location.provider != "fake"

        val dataBytes = ByteArrayOutputStream()
        val data = DataOutputStream(dataBytes)
        data.writeByte(CODEC_8)
        data.writeByte(1)

        // AVL record
        data.writeLong(location?.time ?: System.currentTimeMillis())
        data.writeByte(0) // priority
        if (hasFix) {
            val satellites = location.extras?.getInt("satellites") ?: 0
            data.writeInt(Math.round(location.longitude * 10000000.0).toInt())
            data.writeInt(Math.round(location.latitude * 10000000.0).toInt())
            data.writeShort(location.altitude.toInt())
            data.writeShort(location.bearing.toInt())
            data.writeByte(satellites.coerceIn(0, 255))
            data.writeShort(Math.round(location.speed * 3.6f))
        } else {
            data.writeInt(0)
            data.writeInt(0)
            data.writeShort(0)
            data.writeShort(0)
            data.writeByte(0)
            data.writeShort(0)
        }

        // IO element: event id, total count, then the 1-, 2-, 4- and 8-byte groups.
        val motorSiren = record.motorSiren
        val ioCount = if (motorSiren != null) 2 else 0
        data.writeByte(0)
        data.writeByte(ioCount)
        data.writeByte(ioCount)
        if (motorSiren != null) {
            data.writeByte(IO_MOTOR)
            data.writeByte(if (motorSiren.motor == true) 1 else 0)
            data.writeByte(IO_SIREN)
            data.writeByte(if (motorSiren.siren == true) 1 else 0)
        }
        data.writeByte(0)
        data.writeByte(0)
        data.writeByte(0)

        data.writeByte(1)
        data.flush()
        val payload = dataBytes.toByteArray()

        val packetBytes = ByteArrayOutputStream()
        val packet = DataOutputStream(packetBytes)
        packet.writeInt(0)
        packet.writeInt(payload.size)
        packet.write(payload)
        packet.writeInt(crc16(payload))
        packet.flush()
        output.write(packetBytes.toByteArray())
        output.flush()
        return hasFix
    }

    fun stopConnection() {
        try {
            socket.close()
        } catch (e: IOException) {
        }
    }
}
