#!/usr/bin/env bash
# Stand-in for the design VCF tool, an outside program; not the tool itself.
# Usage: design-vcf-tool.sh <designFolder> <designName> <designID> <jobID> <bedFile> <vcfFile>
# Writes the VCF file with a record for each region of the BED file, then reports the design
# Ready (the status of message 151474) and the job Completed in the job database.
# A missing BED file: exit 1 and nothing reported. PIPELINE_DB names the job database.
set -eu
name=$2 design=$3 job=$4 bed=$5 vcf=$6
[ -f "$bed" ] || { echo "design VCF tool stand-in: no BED file $bed" >&2; exit 1; }
db() { psql "${PIPELINE_DB:-postgresql://postgres@localhost:5432/test}" -qX -v ON_ERROR_STOP=1 -v job="$job" -v design="$design"; }
db <<< "UPDATE job_summary SET status = 'Running' WHERE job_id = :'job';"
mkdir -p "$(dirname "$vcf")"
{
  printf '##fileformat=VCFv4.2\n##source=design %s (%s)\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n' "$name" "$design"
  awk -F'\t' '!/^(#|track|browser)/ && NF >= 3 { printf "%s\t%d\t.\tN\t.\t.\tPASS\tEND=%d\n", $1, $2 + 1, $3 }' "$bed"
} > "$vcf"
db <<'SQL'
UPDATE gpr_design_details SET status = 'Ready' WHERE design_id = :'design';
UPDATE job_summary SET status = 'Completed' WHERE job_id = :'job';
SQL
