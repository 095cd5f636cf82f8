/*
 * Reads and writes Linux sysfs GPIO files for four selectable pins and turns two of them into
 * motor and urgent flags. Every accessor maps a pin number through a when to one of the directory
 * constants plus the value or direction file name, so numbers other than 20, 21, 68 and 88 are
 * silently ignored. A polling thread started by startListeningUrgentMotor samples motor and urgent
 * once a second and calls the Callback when either changes or when a resend timer runs out. All
 * state lives in the companion object, so no instance is needed.
 */
package com.bravotix.nmp3000quicktracker.tracking

import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

class GpioManager {
    companion object {
        private const val gpio20 = "/sys/class/gpio/gpio20/"
        private const val gpio21 = "/sys/class/gpio/gpio21/"
        private const val gpio88 = "/sys/class/gpio/gpio999/"
        private const val gpio68 = "/sys/class/gpio/gpio979/"
        private const val gpio_state = "value"
        private const val gpio_direction = "direction"
        private const val TAG = "GpioManager"
        /**
         * Returns null for an unlisted pin number and an empty string when the file cannot be
         * read, so callers have to treat both as no reading.
         */
        fun getGpio_state(gpio_number: Int): String? {
            var gpio_state_val: String? = null
            when (gpio_number) {
                20 -> gpio_state_val = readFile(gpio20 + gpio_state)
                21 -> gpio_state_val = readFile(gpio21 + gpio_state)
                68 -> gpio_state_val = readFile(gpio68 + gpio_state)
                88 -> gpio_state_val = readFile(gpio88 + gpio_state)
            }
            return gpio_state_val
        }

        /**
         * True only when the pin's first line starts with "0": "0" gives true, "1" gives false,
         * and an unreadable file ("") gives false.
         */
        val motor: Boolean
            get() {
                val gpio_state_val = getGpio_state(20)
                return gpio_state_val != null && gpio_state_val.startsWith("0")
            }
        val urgent: Boolean
            get() {
                val gpio_state_val = getGpio_state(21)
                return gpio_state_val != null && gpio_state_val.startsWith("0")
            }

        /**
         * The state string is written as given with no check; a failed write is only logged, so
         * callers get no error.
         */
        fun setGpio_state(gpio_number: Int, state: String) {
            when (gpio_number) {
                20 -> writeToFile(gpio20 + gpio_state, state)
                21 -> writeToFile(gpio21 + gpio_state, state)
                68 ->{
                    Log.d(TAG, "setGpio_state 68:" + state)
                    writeToFile(gpio68 + gpio_state, state)
                }
                88 -> {
                    Log.d(TAG, "setGpio_state 88:" + state)
                    writeToFile(gpio88 + gpio_state, state)
                }
            }
        }

        fun getGpio_direction(gpio_number: Int): String? {
            var gpio_direction_val: String? = null
            when (gpio_number) {
                20 -> gpio_direction_val = readFile(gpio20 + gpio_direction)
                21 -> gpio_direction_val = readFile(gpio21 + gpio_direction)
                68 -> gpio_direction_val = readFile(gpio68 + gpio_direction)
                88 -> gpio_direction_val = readFile(gpio88 + gpio_direction)
            }
            return gpio_direction_val
        }

        fun setGpio_direction(gpio_number: Int, direction: String?) {
            when (gpio_number) {
                20 -> writeToFile(gpio20 + gpio_direction, direction)
                21 -> writeToFile(gpio21 + gpio_direction, direction)
                68 -> writeToFile(gpio68 + gpio_direction, direction)
                88 -> writeToFile(gpio88 + gpio_direction, direction)
            }
        }

        /**
         * Returns just the first line of the file, or an empty string if opening or reading fails;
         * errors are logged, not thrown.
         */
        private fun readFile(path: String): String {
            val mFile = File(path)
            var data = ""
            try {
                val fileReader = FileReader(mFile)
                val bufferedReader = BufferedReader(fileReader)
                data = bufferedReader.readLine()
                bufferedReader.close()
                fileReader.close()
            } catch (e: FileNotFoundException) {
                Log.d(TAG, "Failure in reading file", e)
            } catch (e: IOException) {
                Log.d(TAG, "Failure in reading file", e)
            }
            return data
        }

        private fun writeToFile(path: String, value: String?) {
            val mFile = File(path)
            try {
                // use closes the writer also when the driver rejects the value.
                FileWriter(mFile).use { it.write(value) }
            } catch (e: FileNotFoundException) {
                Log.d(TAG, "Failure in reading file", e)
            } catch (e: IOException) {
                Log.d(TAG, "Failure in reading file", e)
            }
        }

        /**
         * Each call starts a new endless polling thread, so calling it twice doubles the
         * callbacks; onCallback runs on that thread, not on the caller's.
         */
        fun startListeningUrgentMotor(callback: Callback, resendOffTime: Int, resendOnTime: Int) {
            try {
                var resendOffTimer = resendOffTime
                var resendOnTimer = resendOnTime
                Thread {
                    // Seeding the old values with the negation of the current reading makes the
                    // first pass differ, so the callback fires once right away.
                    var oldMotorValue = !motor
                    var oldUrgentValue = !urgent
                    while (true) {
                        val newMotorValue = motor
                        val newUrgentValue = urgent
                        // Because && binds tighter than ||, the on-timer only triggers while motor
                        // or urgent is true, while the off-timer triggers in any state. Example
                        // with resendOffTime 60 and resendOnTime 10: with no change and motor on,
                        // the callback repeats every ten one-second passes; with both off, every
                        // sixty.
                        if (oldUrgentValue != newUrgentValue || newMotorValue != oldMotorValue ||
                                resendOffTimer <= 0 || resendOnTimer <= 0 && (newMotorValue || newUrgentValue)) {
                            callback.onCallback()
                            // Both timers restart after any callback, so a change also postpones
                            // the next timed resend.
                            resendOffTimer = resendOffTime
                            resendOnTimer = resendOnTime
                        }
                        oldUrgentValue = newUrgentValue
                        oldMotorValue = newMotorValue
                        Thread.sleep(1000)
                        resendOffTimer--
                        resendOnTimer--
                    }
                }.start()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }
}
