#!/usr/bin/env bash
# Builds the app and runs every test inside a network namespace that this run makes for itself,
# so no packet leaves the machine (Discovery sweeps the phone's /24 and sends SSDP multicast).
# In it: the phone's Wi-Fi is v0 (192.168.77.2/24, its veth peer v1 in the same namespace), the TV
# stand-in answers on 192.168.77.3 (an address on lo), and multicast goes out v0. Needs root.
# Extra arguments go to Maven, e.g. scripts/test.sh -Dtest=HomeStartTest
set -euo pipefail
cd "$(dirname "$0")/.."

# Maven has no registry inside the namespace: resolve everything first.
mvn -B -q test -DskipTests dependency:go-offline
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2

NS="kongcast-test-$$"
ip netns add "$NS"
trap 'ip netns del "$NS"' EXIT
ip link add v0 netns "$NS" type veth peer name v1 netns "$NS"
ip -n "$NS" addr add 192.168.77.2/24 dev v0
ip -n "$NS" addr add 192.168.77.3/32 dev lo
ip -n "$NS" link set lo up
ip -n "$NS" link set v0 up
ip -n "$NS" link set v1 up
ip -n "$NS" route add 224.0.0.0/4 dev v0

ip netns exec "$NS" mvn -B -o test -Drun.args="-Dkongcast.phone=192.168.77.2 -Dkongcast.tv=192.168.77.3" "$@"
