package com.inuker.bluetooth.data

import android.content.Context
import android.content.Intent
import com.inuker.bluetooth.NEWBLE.ConnectTypeActivity
import java.util.Locale

/**
 * Reads a pack's reply against the request that it answers, keeps the values per MAC and sends the
 * broadcast (extra BLE_MAC) that the screens wait for.
 */
class DataAnalysisHelper {
    companion object {
        @get:JvmName("deviceStates")
        val deviceStateMap = HashMap<String, DeviceState>()

        fun getDeviceStateMap(): HashMap<String, DeviceState> = deviceStateMap

        /** The state of the pack selected on the start screen. */
        fun getDeviceState(): DeviceState =
            deviceStateMap.getOrPut(ConnectTypeActivity.getInstance().nowSelectDevice.address) { DeviceState() }

        /** [request] and [reply] are whole frames with a good CRC; returns the broadcast sent, or null. */
        fun analysis(context: Context, mac: String, request: ByteArray, reply: ByteArray): String? {
            val loc = u16(request, 2)
            val state = deviceStateMap.getOrPut(mac) { DeviceState() }
            val action = when (request[1].toInt()) {
                3 -> try {
                    read(state, loc, (0 until (reply[2].toInt() and 0xFF) / 2).map { u16(reply, 3 + 2 * it) })
                } catch (e: IndexOutOfBoundsException) {
                    null
                } ?: return null
                0x10 -> when (loc) {
                    0xC9 -> "BROADCAST_RECVPIPE_TYPE_SETI_PWD"
                    209 -> "BROADCAST_READ_COMMUNICATION_MODE_AND_PROTOCOL_TYPE"
                    else -> "BROADCAST_RECVPIPE_TYPE_SETI_RESULT"
                }
                else -> {
                    // The echo of a single write keeps the set block current for the page that redraws on it.
                    val set = state.contentByteArrayByReadSet
                    if (set != null && loc - 0x80 in set.indices) {
                        state.contentByteArrayByReadSet = set.toMutableList().also { it[loc - 0x80] = u16(reply, 4) }
                    }
                    "BROADCAST_RECVPIPE_TYPE_SETI_RESULT"
                }
            }
            val intent = Intent(action).putExtra("BLE_MAC", mac)
            if (loc == 0xC9 && request[1].toInt() == 0x10) intent.putExtra(action, BaseVolume.bytesToHexString(reply))
            context.sendBroadcast(intent)
            return action
        }

        private fun read(s: DeviceState, loc: Int, r: List<Int>): String? {
            when (loc) {
                0 -> {
                    if (r.size < 58) return null
                    s.contentByteArrayByReadRun = r
                    s.batteryVArray = (0 until minOf(r[49], 32)).map { volt(r[it]) }
                    s.batteryTemperArray = (0 until minOf(r[50], 8)).map { "${r[32 + it] - 40}℃" }
                    s.setAlarmInfo(bits(r[45]), bits(r[46]), bits(r[47]), bits(r[48]))
                    return "BROADCAST_RECVPIPE_TYPE_RUNINFO"
                }
                128 -> s.contentByteArrayByReadSet = r
                0x3E -> {
                    s.fJunHengDianLiu = r[1] / 10f
                    s.iJunHengWeiZhi = r[2]
                    s.isJunHengOpen = r[0] == 1
                    return "BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE"
                }
                71 -> {
                    s.lastBatteryVArray = r.map { volt(it) }
                    return "BROADCAST_RECVPIPE_TYPE_RUNINFO_LAST_BATTERY_V"
                }
                169 -> {
                    s.strVersionByApplication = ascii(r.subList(16, 32))
                    s.strVersionByMachine = ascii(r.subList(0, 16))
                    return "BROADCAST_RECVPIPE_TYPE_VERSION"
                }
                201 -> {
                    s.strControlPwd = ascii(r.subList(0, 3))
                    return "BROADCAST_RECVPIPE_TYPE_PWD"
                }
                0xCC -> {
                    s.iChuanShuValue = r[1]
                    s.isJunHengKaiGuanValue = r[2] == 1
                    s.fJunHengDianLiuValue = r[0] / 10f
                    return "BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET"
                }
                209 -> {
                    s.protocolType = r[1]
                    s.communicationMode = r[0]
                    return "BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE"
                }
                else -> return null
            }
            return "BROADCAST_RECVPIPE_TYPE_SETINFO"
        }

        private fun u16(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF shl 8) or (b[i + 1].toInt() and 0xFF)

        private fun volt(mv: Int) = String.format(Locale.US, "%.3fV", mv / 1000f)

        /** 16 characters, most significant bit first. */
        private fun bits(v: Int) = Integer.toBinaryString(v or 0x10000).substring(1)

        /** Two ASCII characters a register, high byte first; zero bytes dropped. */
        private fun ascii(r: List<Int>) =
            r.flatMap { listOf(it shr 8, it and 0xFF) }.filter { it != 0 }.map { it.toChar() }.joinToString("").trim()
    }
}
