#!/usr/bin/env bash
# Peça de l'amfitrió, no de l'app: la xarxa Wi-Fi del telèfon. Aquesta màquina no té cap IPv4
# privada, i Servidor.ip() no en troba. Aquest script fa un espai de xarxa propi ("arxius", com
# unshare -n però amb nom, perquè s'hi pugui entrar més d'un cop) on una interfície wlan0 (un
# parell veth) té 192.168.49.1, i hi executa l'ordre donada: l'inici, o el navegador (curl).
# Ús: stubs/xarxa/wifi.sh eines/inicia.sh <carpeta> [fitxer]   i, en una altra terminal,
#     stubs/xarxa/wifi.sh curl 'http://192.168.49.1:<port>/?k=<clau>'
set -euo pipefail
if ! ip netns list | grep -qw arxius; then
    ip netns add arxius
    ip -n arxius link add wlan0 type veth peer name wlan1
    ip -n arxius addr add 192.168.49.1/24 dev wlan0
    for l in lo wlan0 wlan1; do ip -n arxius link set $l up; done
fi
# Dins de l'espai no hi ha registres: l'inici es compila abans, a fora
if [ "${1:-}" != "${1%inicia.sh}" ]; then
    "$1" --nomes-compila
fi
exec ip netns exec arxius env ARXIUS_COMPILAT=1 "$@"
