;; Stands in for the security module the SDK loads from assets (core/security.wasm). It keeps the
;; media id, eid, device token, attribution flags, an event digest and a status byte, and answers
;; each opcode from its input:
;;   1 init (len-prefixed media id, sdk version, build id, then 8-byte flags) -> FNV-1a-64 of input
;;   2 eid / 3 device token -> stored, answers FNV-1a-64 of the value
;;   16 sign resolve request (body = input), 17 sign enrich request (body = eid "\n" input) ->
;;      records (2-byte tag, 4-byte len): 1 zilean = hex sequence, 2 fortune = hex FNV of input,
;;      3 zac = hex FNV of media id|zilean|fortune|body, 4 version "1", 5 request id, 6 body
;;   19 / 25 -> state digest (FNV of eid and token / event digest and flags); 145 / 22 check it
;;   20 show, 21 close, 23 touch -> folded into the event digest, which is answered
;;   24 attestation code -> FNV of code and eid (empty code: rejected, status 1)
;;   26 -> one status byte; 27 flags (8 bytes LE) -> stored and echoed
;; All multi-byte numbers are little-endian; 64-bit answers are 8 bytes.
;; Host interface: exports memory, alloc(len) -> ptr for the input, and
;; security_exec(op, ptr, len) -> i64 (answer ptr << 32 | answer len; len 0 = empty answer).
(module
  (memory (export "memory") 4)
  ;; state at 0x100: media len, eid len, token len, status (i32); seq, flags, events (i64)
  ;; media bytes at 0x400, eid at 0x800, token at 0xC00 (each at most 1024 bytes)
  (global $heap (mut i32) (i32.const 0x10000))

  (func $alloc (export "alloc") (param $n i32) (result i32)
    (local $p i32)
    (local.set $p (global.get $heap))
    (global.set $heap (i32.add (local.get $p) (i32.and (i32.add (local.get $n) (i32.const 7)) (i32.const -8))))
    (call $ensure (global.get $heap))
    (local.get $p))

  (func $ensure (param $end i32)
    (local $need i32)
    (local.set $need (i32.sub (i32.shr_u (i32.add (local.get $end) (i32.const 0xFFFF)) (i32.const 16))
                              (memory.size)))
    (if (i32.gt_s (local.get $need) (i32.const 0))
      (then (drop (memory.grow (local.get $need))))))

  (func $copy (param $dst i32) (param $src i32) (param $n i32)
    (block $done (loop $l
      (br_if $done (i32.le_s (local.get $n) (i32.const 0)))
      (i32.store8 (local.get $dst) (i32.load8_u (local.get $src)))
      (local.set $dst (i32.add (local.get $dst) (i32.const 1)))
      (local.set $src (i32.add (local.get $src) (i32.const 1)))
      (local.set $n (i32.sub (local.get $n) (i32.const 1)))
      (br $l))))

  (func $min1k (param $n i32) (result i32)
    (select (local.get $n) (i32.const 1024) (i32.lt_u (local.get $n) (i32.const 1024))))

  (func $fnv (param $h i64) (param $p i32) (param $n i32) (result i64)
    (block $done (loop $l
      (br_if $done (i32.le_s (local.get $n) (i32.const 0)))
      (local.set $h (i64.mul (i64.xor (local.get $h) (i64.load8_u (local.get $p))) (i64.const 0x100000001b3)))
      (local.set $p (i32.add (local.get $p) (i32.const 1)))
      (local.set $n (i32.sub (local.get $n) (i32.const 1)))
      (br $l)))
    (local.get $h))

  (func $fnv0 (param $p i32) (param $n i32) (result i64)
    (call $fnv (i64.const 0xcbf29ce484222325) (local.get $p) (local.get $n)))

  ;; writes 16 lowercase hex chars of v at dst
  (func $hex16 (param $v i64) (param $dst i32)
    (local $i i32) (local $d i32)
    (local.set $i (i32.const 15))
    (block $done (loop $l
      (br_if $done (i32.lt_s (local.get $i) (i32.const 0)))
      (local.set $d (i32.wrap_i64 (i64.and (local.get $v) (i64.const 15))))
      (i32.store8 (i32.add (local.get $dst) (local.get $i))
        (select (i32.add (local.get $d) (i32.const 87)) (i32.add (local.get $d) (i32.const 48))
                (i32.ge_u (local.get $d) (i32.const 10))))
      (local.set $v (i64.shr_u (local.get $v) (i64.const 4)))
      (local.set $i (i32.sub (local.get $i) (i32.const 1)))
      (br $l))))

  ;; record header: 2-byte tag, 4-byte length; returns the value position
  (func $hdr (param $dst i32) (param $tag i32) (param $len i32) (result i32)
    (i32.store16 (local.get $dst) (local.get $tag))
    (i32.store (i32.add (local.get $dst) (i32.const 2)) (local.get $len))
    (i32.add (local.get $dst) (i32.const 6)))

  ;; packs an answer as (ptr << 32) | len
  (func $ret (param $p i32) (param $n i32) (result i64)
    (i64.or (i64.shl (i64.extend_i32_u (local.get $p)) (i64.const 32)) (i64.extend_i32_u (local.get $n))))

  (func $ret64 (param $out i32) (param $v i64) (result i64)
    (i64.store (local.get $out) (local.get $v))
    (call $ret (local.get $out) (i32.const 8)))

  ;; signs body (bp, bn) whose nonce source is the input (ip, in); output at out
  (func $sign (param $out i32) (param $ip i32) (param $in i32) (param $bp i32) (param $bn i32) (result i64)
    (local $seq i64) (local $fortune i64) (local $zac i64) (local $p i32)
    (local.set $seq (i64.add (i64.load (i32.const 0x110)) (i64.const 1)))
    (i64.store (i32.const 0x110) (local.get $seq))
    (local.set $fortune (call $fnv0 (local.get $ip) (local.get $in)))
    ;; zilean and fortune text at 0x1000, 0x1010
    (call $hex16 (local.get $seq) (i32.const 0x1000))
    (call $hex16 (local.get $fortune) (i32.const 0x1010))
    (local.set $zac (call $fnv (call $fnv (call $fnv0 (i32.const 0x400) (i32.load (i32.const 0x100)))
                                          (i32.const 0x1000) (i32.const 32))
                               (local.get $bp) (local.get $bn)))
    (local.set $p (call $hdr (local.get $out) (i32.const 1) (i32.const 16)))
    (call $copy (local.get $p) (i32.const 0x1000) (i32.const 16))
    (local.set $p (call $hdr (i32.add (local.get $p) (i32.const 16)) (i32.const 2) (i32.const 16)))
    (call $copy (local.get $p) (i32.const 0x1010) (i32.const 16))
    (local.set $p (call $hdr (i32.add (local.get $p) (i32.const 16)) (i32.const 3) (i32.const 16)))
    (call $hex16 (local.get $zac) (local.get $p))
    (local.set $p (call $hdr (i32.add (local.get $p) (i32.const 16)) (i32.const 4) (i32.const 1)))
    (i32.store8 (local.get $p) (i32.const 49))
    (local.set $p (call $hdr (i32.add (local.get $p) (i32.const 1)) (i32.const 5) (i32.const 32)))
    (call $copy (local.get $p) (i32.const 0x1000) (i32.const 32))
    (local.set $p (call $hdr (i32.add (local.get $p) (i32.const 32)) (i32.const 6) (local.get $bn)))
    (call $copy (local.get $p) (local.get $bp) (local.get $bn))
    (local.set $p (i32.add (local.get $p) (local.get $bn)))
    (call $ret (local.get $out) (i32.sub (local.get $p) (local.get $out))))

  (func $state_digest (result i64)
    (call $fnv (call $fnv0 (i32.const 0x800) (i32.load (i32.const 0x104)))
               (i32.const 0xC00) (i32.load (i32.const 0x108))))

  (func $event_digest (result i64)
    (i64.xor (i64.load (i32.const 0x128)) (i64.mul (i64.load (i32.const 0x118)) (i64.const 0x100000001b3))))

  ;; checks that input is the 8-byte value v; answers the status byte (0 match, 3 mismatch)
  (func $check (param $out i32) (param $ip i32) (param $in i32) (param $v i64) (result i64)
    (i32.store (i32.const 0x10C)
      (select (i32.const 0) (i32.const 3)
        (i32.and (i32.eq (local.get $in) (i32.const 8)) (i64.eq (i64.load (local.get $ip)) (local.get $v)))))
    (i32.store8 (local.get $out) (i32.load (i32.const 0x10C)))
    (call $ret (local.get $out) (i32.const 1)))

  (func $exec (param $op i32) (param $ip i32) (param $in i32) (result i64)
    (local $out i32) (local $n i32) (local $q i32) (local $r i64)
    ;; the answer goes after the input; the heap is reused from the next call on
    (local.set $out (global.get $heap))
    (call $ensure (i32.add (local.get $out) (i32.add (i32.mul (local.get $in) (i32.const 2)) (i32.const 4096))))
    (global.set $heap (i32.const 0x10000))
    (local.set $r (call $ret (local.get $out) (i32.const 0)))
    (block $end
      (if (i32.eq (local.get $op) (i32.const 1)) (then
        (local.set $n (call $min1k (i32.load (local.get $ip))))
        (if (i32.lt_u (local.get $in) (i32.add (local.get $n) (i32.const 4))) (then
          (i32.store (i32.const 0x10C) (i32.const 2)) (br $end)))
        (i32.store (i32.const 0x100) (local.get $n))
        (call $copy (i32.const 0x400) (i32.add (local.get $ip) (i32.const 4)) (local.get $n))
        (if (i32.ge_u (local.get $in) (i32.const 8)) (then
          (i64.store (i32.const 0x118) (i64.load (i32.sub (i32.add (local.get $ip) (local.get $in)) (i32.const 8))))))
        (i32.store (i32.const 0x10C) (i32.const 0))
        (local.set $r (call $ret64 (local.get $out) (call $fnv0 (local.get $ip) (local.get $in))))
        (br $end)))
      (if (i32.or (i32.eq (local.get $op) (i32.const 2)) (i32.eq (local.get $op) (i32.const 3))) (then
        (local.set $n (call $min1k (local.get $in)))
        (local.set $q (select (i32.const 0x800) (i32.const 0xC00) (i32.eq (local.get $op) (i32.const 2))))
        (i32.store (select (i32.const 0x104) (i32.const 0x108) (i32.eq (local.get $op) (i32.const 2))) (local.get $n))
        (call $copy (local.get $q) (local.get $ip) (local.get $n))
        (local.set $r (call $ret64 (local.get $out) (call $fnv0 (local.get $q) (local.get $n))))
        (br $end)))
      (if (i32.eq (local.get $op) (i32.const 16)) (then
        (local.set $r (call $sign (local.get $out) (local.get $ip) (local.get $in) (local.get $ip) (local.get $in)))
        (br $end)))
      (if (i32.eq (local.get $op) (i32.const 17)) (then
        ;; body = eid "\n" input, built at the end of the output area
        (local.set $n (i32.load (i32.const 0x104)))
        (local.set $q (i32.add (local.get $out) (i32.add (local.get $in) (i32.const 2048))))
        (call $copy (local.get $q) (i32.const 0x800) (local.get $n))
        (i32.store8 (i32.add (local.get $q) (local.get $n)) (i32.const 10))
        (call $copy (i32.add (local.get $q) (i32.add (local.get $n) (i32.const 1))) (local.get $ip) (local.get $in))
        (local.set $r (call $sign (local.get $out) (local.get $ip) (local.get $in)
                                  (local.get $q) (i32.add (local.get $in) (i32.add (local.get $n) (i32.const 1)))))
        (br $end)))
      (if (i32.eq (local.get $op) (i32.const 19)) (then
        (local.set $r (call $ret64 (local.get $out) (call $state_digest))) (br $end)))
      (if (i32.eq (local.get $op) (i32.const 145)) (then
        (local.set $r (call $check (local.get $out) (local.get $ip) (local.get $in) (call $state_digest))) (br $end)))
      (if (i32.eq (local.get $op) (i32.const 25)) (then
        (local.set $r (call $ret64 (local.get $out) (call $event_digest))) (br $end)))
      (if (i32.eq (local.get $op) (i32.const 22)) (then
        (local.set $r (call $check (local.get $out) (local.get $ip) (local.get $in) (call $event_digest))) (br $end)))
      (if (i32.or (i32.or (i32.eq (local.get $op) (i32.const 20)) (i32.eq (local.get $op) (i32.const 21)))
                  (i32.eq (local.get $op) (i32.const 23))) (then
        (i32.store8 (local.get $out) (local.get $op))
        (i64.store (i32.const 0x128)
          (call $fnv (call $fnv (i64.load (i32.const 0x128)) (local.get $out) (i32.const 1)) (local.get $ip) (local.get $in)))
        (local.set $r (call $ret64 (local.get $out) (i64.load (i32.const 0x128))))
        (br $end)))
      (if (i32.eq (local.get $op) (i32.const 24)) (then
        (if (i32.eqz (local.get $in)) (then (i32.store (i32.const 0x10C) (i32.const 1)) (br $end)))
        (i32.store (i32.const 0x10C) (i32.const 0))
        (local.set $r (call $ret64 (local.get $out)
          (call $fnv (call $fnv0 (local.get $ip) (local.get $in)) (i32.const 0x800) (i32.load (i32.const 0x104)))))
        (br $end)))
      (if (i32.eq (local.get $op) (i32.const 26)) (then
        (i32.store8 (local.get $out) (i32.load (i32.const 0x10C)))
        (local.set $r (call $ret (local.get $out) (i32.const 1)))
        (br $end)))
      (if (i32.eq (local.get $op) (i32.const 27)) (then
        (if (i32.ne (local.get $in) (i32.const 8)) (then (i32.store (i32.const 0x10C) (i32.const 2)) (br $end)))
        (i64.store (i32.const 0x118) (i64.load (local.get $ip)))
        (local.set $r (call $ret64 (local.get $out) (i64.load (i32.const 0x118))))
        (br $end)))
      ;; unknown opcode
      (i32.store (i32.const 0x10C) (i32.const 0xFF)))
    (local.get $r))

  (export "security_exec" (func $exec))
)
