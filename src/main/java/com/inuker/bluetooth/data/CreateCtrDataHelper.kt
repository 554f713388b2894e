package com.inuker.bluetooth.data

/**
 * Modbus RTU request frames for the pack (device address 0xD2) as upper-case hex, CRC-16/Modbus low byte first.
 */
class CreateCtrDataHelper {
    companion object {
        private const val DEVICE = "D2"

        /** Read [count] registers from [loc]: D2 03 loc count CRC. */
        fun getReadDataByLocNumber(loc: Int, count: Int): String = frame("03" + hex4(loc) + hex4(count))

        /** Write one register: D2 06 loc value CRC (the value as unsigned 16 bits). */
        fun getWriteDataByLocNumber(loc: Int, value: Int): String = frame("06" + hex4(loc) + hex4(value))

        /** Write [count] registers from [loc] with [hexData] (4 hex digits a register): D2 10 loc count n data CRC. */
        fun getWriteDataByLocNumber(loc: Int, hexData: String, count: Int): String =
            frame("10" + hex4(loc) + hex4(count) + String.format("%02X", count * 2) + hexData.uppercase())

        /** The control password: 6 ASCII characters (cut or padded with 00) in the 3 registers at 0xC9. */
        fun getWritePwd(pwd: String): String =
            getWriteDataByLocNumber(0xC9, (0 until 6).joinToString("") { String.format("%02X", if (it < pwd.length) pwd[it].code and 0xFF else 0) }, 3)

        fun crc16(bytes: ByteArray, length: Int): Int {
            var crc = 0xFFFF
            for (i in 0 until length) {
                crc = crc xor (bytes[i].toInt() and 0xFF)
                for (k in 0 until 8) crc = if (crc and 1 != 0) (crc shr 1) xor 0xA001 else crc shr 1
            }
            return crc
        }

        private fun hex4(v: Int) = String.format("%04X", v and 0xFFFF)

        private fun frame(body: String): String {
            val hex = DEVICE + body
            val crc = crc16(BaseVolume.hexStringToBytes(hex), hex.length / 2)
            return hex + String.format("%02X%02X", crc and 0xFF, crc shr 8)
        }
    }
}
