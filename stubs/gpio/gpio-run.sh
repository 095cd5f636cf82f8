#!/bin/sh
# Stand-in for the device's GPIO sysfs (not real hardware): runs a command in a private mount
# namespace where a tmpfs covers /sys/class and provides
#   /sys/class/gpio/gpio20/value = <motor>   (0 = active, GpioManager reads active low)
#   /sys/class/gpio/gpio21/value = <siren>   (0 = active)
# Needs root (or CAP_SYS_ADMIN) for unshare -m and mount.
# Usage: stubs/gpio/gpio-run.sh <motor> <siren> -- <command...>
set -eu

if [ "$#" -lt 4 ] || [ "$3" != "--" ]; then
    echo "usage: $0 <motor> <siren> -- <command...>" >&2
    exit 2
fi
motor=$1
siren=$2
shift 3

exec unshare -m --propagation private sh -eu -c '
    mount -t tmpfs gpio-stub /sys/class
    mkdir -p /sys/class/gpio/gpio20 /sys/class/gpio/gpio21
    echo in > /sys/class/gpio/gpio20/direction
    echo in > /sys/class/gpio/gpio21/direction
    echo "$1" > /sys/class/gpio/gpio20/value
    echo "$2" > /sys/class/gpio/gpio21/value
    shift 2
    exec "$@"
' gpio-run "$motor" "$siren" "$@"
