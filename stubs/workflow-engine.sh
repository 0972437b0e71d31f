#!/usr/bin/env bash
# Stand-in for the workflow engine, an outside program; not the engine itself.
# Usage: workflow-engine.sh <jobInput.json> <jobID> [more values]
# Marks the job Running, writes workflowOutput.json beside its input, from it, then reports the
# job Completed in the job database, and the job's reference import record where it has one.
# A missing input file: exit 1 and nothing reported. PIPELINE_DB names the job database.
set -eu
input=$1 job=$2
[ -f "$input" ] || { echo "workflow engine stand-in: no input file $input" >&2; exit 1; }
db() { psql "${PIPELINE_DB:-postgresql://postgres@localhost:5432/test}" -qX -v ON_ERROR_STOP=1 -v job="$job"; }
db <<< "UPDATE job_summary SET status = 'Running' WHERE job_id = :'job';"
{ printf '{"jobID": "%s", "arguments": "%s", "input": ' "$job" "${*:3}"; cat "$input"; printf '}\n'; } > "$(dirname "$input")/workflowOutput.json"
db <<'SQL'
UPDATE job_summary SET status = 'Completed' WHERE job_id = :'job';
UPDATE reference_import SET status = 'Completed' WHERE job_id = :'job';
SQL
