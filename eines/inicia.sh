#!/usr/bin/env bash
# L'inici: l'app sota Robolectric, amb el pont real de Capacitor, que llegeix línies de l'entrada
# (o del fitxer donat) i escriu una línia per resposta, esdeveniment o petició al sistema.
# Ús: eines/inicia.sh <carpeta> [--extraible <carpeta>] [fitxer de línies]
set -euo pipefail
arrel=$(cd "$(dirname "$0")/.." && pwd)
if [ -z "${ARXIUS_COMPILAT:-}" ]; then
    (cd "$arrel" && mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt \
        -Dmdep.includeScope=test < /dev/null > /dev/null) >&2
fi
if [ "${1:-}" = --nomes-compila ]; then exit 0; fi
# El substitut del servei d'actualitzacions, si no hi és (vegeu stubs/actualitzacions)
if ! (exec 3<>/dev/tcp/127.0.0.1/8917) 2> /dev/null; then
    python3 -m http.server 8917 --bind 127.0.0.1 --directory "$arrel/stubs/actualitzacions" > /dev/null 2>&1 &
    servei=$!
    trap 'kill $servei 2> /dev/null || true' EXIT
    sleep 0.5
fi
# Els Uri content:// es llegeixen per un descriptor d'arxiu, que Robolectric obre per reflexió
java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "$arrel/target/test-classes:$arrel/target/classes:$(cat "$arrel/target/cp.txt")" \
    cat.xoriguer.arxius.hoste.Inici "$@"
