#!/usr/bin/env bash
# NetSign demo: builds 001_com, makes fresh test data with com.brivotia.NetSignTestData (001_com's
# test sources) under a run folder -- the folder com.brivotia.test.Test opens,
# D:/WORK/myjava/vendorx/netsign/SM2_NetSign1.8/, with netsign.properties, a PFX for
# CN=5year,O=syn080924,C=cn (sign and encryption key), its root certificate and a CRL folder --
# and runs Test.main there.
# Usage: scripts/netsign-demo.sh [rsa|sm2] [run folder, default target/netsign-demo]
set -euo pipefail
cd "$(dirname "$0")/.."
alg="${1:-rsa}"
run="${2:-target/netsign-demo}"
mvn -B -ntp -q -Dstyle.color=never -pl 001_com -am test-compile dependency:build-classpath \
  -Dmdep.outputFile="$PWD/001_com/target/cp.txt"
cp="$(cat 001_com/target/cp.txt):$PWD/001_com/target/classes:$PWD/001_com/target/test-classes"
rm -rf "$run"
mkdir -p "$run"
cd "$run"
java -cp "$cp" com.brivotia.NetSignTestData "$alg"
java -cp "$cp" com.brivotia.test.Test
