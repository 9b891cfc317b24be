#!/usr/bin/env bash
# L'inici: l'app sota Robolectric, amb el pont real de Capacitor, que llegeix línies de l'entrada
# (o del fitxer donat) i escriu una línia per resposta, esdeveniment o petició al sistema.
# Ús: eines/inicia.sh <carpeta> [--extraible <carpeta>] [fitxer de línies]
set -euo pipefail
arrel=$(cd "$(dirname "$0")/.." && pwd)
(cd "$arrel" && mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt \
    -Dmdep.includeScope=test > /dev/null) >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "$arrel/target/test-classes:$arrel/target/classes:$(cat "$arrel/target/cp.txt")" \
    cat.xoriguer.arxius.hoste.Inici "$@"
