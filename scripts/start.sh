#!/usr/bin/env bash
# Starts one launcher screen as Android does, under Robolectric: its LAUNCHER entry is resolved
# through PackageManager, the activity is brought to resumed, its window is saved as
# target/<Activity>.png (a dialog on top as target/<Activity>-dialog.png) and the texts on the
# screen are printed. Usage: scripts/start.sh HomeActivity | MainActivity | TouchpadActivity
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=Start -Drun.args="-Dlaunch=${1:-HomeActivity}"
