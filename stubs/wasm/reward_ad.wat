;; Stands in for the ad network's reward-ad module (assets core/module.wasm and its copies at
;; core/aot/<abi>/module.aot). Follows the ABI of com.tapsdk.tapad.internal.runtime: strings are
;; (ptr, len) UTF-8 in linear memory allocated through alloc; events leave through
;; env.emit_event(handle, type_ptr, type_len, payload_ptr, payload_len). The loaded-ad payload is
;; the load request itself with a track id for the instance handle, a price and a req_uuid put in
;; front, so space_id, request_id and the other request fields come back to the caller. The price
;; follows from the space id (100 + space_id mod 900); req_uuid is the request_id, "-h" and the
;; handle. A request whose query holds "change_ad" (and that is not itself from a change) makes the
;; playing ad ask for a change (onChangeAd) instead of closing; its close comes with the change
;; result (on_change_ad_result_instance).
(module
  (import "env" "emit_event" (func $emit (param i32 i32 i32 i32 i32)))
  (import "env" "log" (func $log (param i32 i32)))
  (memory (export "memory") 1)
  (global $heap (mut i32) (i32.const 1024))
  (global $next (mut i32) (i32.const 1))
  (global $change (mut i32) (i32.const 0)) ;; the last handle loaded with the change marker, 0: none
  (global $vlen (mut i32) (i32.const 0))
  (data (i32.const 0) "onRewardAdLoaded")
  (data (i32.const 16) "onAdShow")
  (data (i32.const 24) "onAdValidShow")
  (data (i32.const 37) "onVideoComplete")
  (data (i32.const 52) "onRewardVerify")
  (data (i32.const 66) "onAdClose")
  (data (i32.const 75) "onRewardAdError")
  (data (i32.const 90) "{}")
  (data (i32.const 92) "{\"success\":true}")
  (data (i32.const 108) "{\"track_id\":\"h")
  (data (i32.const 122) "{\"code\":-1,\"message\":\"empty load request\"}")
  (data (i32.const 164) "init_crypto ")
  (data (i32.const 176) "onChangeAd")
  (data (i32.const 186) "\"query\":\"")
  (data (i32.const 195) "change_ad")
  (data (i32.const 204) "\"from_change_ad\":false")
  (data (i32.const 226) "\"space_id\":")
  (data (i32.const 237) "\"request_id\":\"")
  (data (i32.const 251) "\",\"price\":")
  (data (i32.const 261) ",\"req_uuid\":\"")
  (data (i32.const 274) "-h\"") ;; the quote (276) ends a string value

  ;; bump allocator; memory grows as needed, nothing is freed
  (func $alloc (export "alloc") (param $len i32) (result i32)
    (local $p i32)
    (local.set $p (global.get $heap))
    (global.set $heap (i32.and (i32.add (i32.add (local.get $p) (local.get $len)) (i32.const 7)) (i32.const -8)))
    (if (i32.gt_u (global.get $heap) (i32.shl (memory.size) (i32.const 16)))
      (then (drop (memory.grow (i32.add (i32.const 1)
        (i32.shr_u (i32.sub (global.get $heap) (i32.shl (memory.size) (i32.const 16))) (i32.const 16)))))))
    (local.get $p))

  ;; writes v in decimal at dst, returns the digit count
  (func $itoa (param $dst i32) (param $v i32) (result i32)
    (local $n i32) (local $t i32)
    (local.set $t (local.get $v))
    (local.set $n (i32.const 1))
    (block $done
      (loop $count
        (br_if $done (i32.lt_u (local.get $t) (i32.const 10)))
        (local.set $t (i32.div_u (local.get $t) (i32.const 10)))
        (local.set $n (i32.add (local.get $n) (i32.const 1)))
        (br $count)))
    (local.set $t (local.get $n))
    (loop $write
      (local.set $t (i32.sub (local.get $t) (i32.const 1)))
      (i32.store8 (i32.add (local.get $dst) (local.get $t))
        (i32.add (i32.const 48) (i32.rem_u (local.get $v) (i32.const 10))))
      (local.set $v (i32.div_u (local.get $v) (i32.const 10)))
      (br_if $write (local.get $t)))
    (local.get $n))

  ;; offset of the first needle (n, nl) in (p, l), -1 when absent
  (func $find (param $p i32) (param $l i32) (param $n i32) (param $nl i32) (result i32)
    (local $i i32) (local $j i32)
    (block $none
      (loop $at
        (br_if $none (i32.gt_s (i32.add (local.get $i) (local.get $nl)) (local.get $l)))
        (local.set $j (i32.const 0))
        (block $miss
          (loop $cmp
            (if (i32.eq (local.get $j) (local.get $nl)) (then (return (local.get $i))))
            (br_if $miss (i32.ne (i32.load8_u (i32.add (local.get $p) (i32.add (local.get $i) (local.get $j))))
                                 (i32.load8_u (i32.add (local.get $n) (local.get $j)))))
            (local.set $j (i32.add (local.get $j) (i32.const 1)))
            (br $cmp)))
        (local.set $i (i32.add (local.get $i) (i32.const 1)))
        (br $at)))
    (i32.const -1))

  ;; the string value after the key text (k, kl) in the request json: its start, its length in
  ;; $vlen (0 when the key is absent)
  (func $strval (param $jp i32) (param $jl i32) (param $k i32) (param $kl i32) (result i32)
    (local $i i32)
    (global.set $vlen (i32.const 0))
    (local.set $i (call $find (local.get $jp) (local.get $jl) (local.get $k) (local.get $kl)))
    (if (i32.lt_s (local.get $i) (i32.const 0)) (then (return (local.get $jp))))
    (local.set $i (i32.add (local.get $i) (local.get $kl)))
    (global.set $vlen (call $find (i32.add (local.get $jp) (local.get $i))
      (i32.sub (local.get $jl) (local.get $i)) (i32.const 276) (i32.const 1)))
    (if (i32.lt_s (global.get $vlen) (i32.const 0)) (then (global.set $vlen (i32.const 0))))
    (i32.add (local.get $jp) (local.get $i)))

  ;; copies len bytes from src to dst, returns len
  (func $put (param $dst i32) (param $src i32) (param $len i32) (result i32)
    (memory.copy (local.get $dst) (local.get $src) (local.get $len))
    (local.get $len))

  ;; instance handles are handed out in order from 1; a destroyed handle is not reused
  (func (export "ad_create_instance") (result i32)
    (global.set $next (i32.add (global.get $next) (i32.const 1)))
    (i32.sub (global.get $next) (i32.const 1)))
  (func (export "ad_destroy_instance") (param i32))

  ;; the stand-in needs no keys: nothing is kept, only the two key lengths are logged
  ;; ("init_crypto <len1>,<len2>")
  (func (export "init_crypto") (param $id i64) (param $k1 i32) (param $l1 i32) (param $k2 i32) (param $l2 i32)
    (param i32 i32 i32 i32)
    (local $out i32) (local $n i32)
    (local.set $out (call $alloc (i32.const 40)))
    (memory.copy (local.get $out) (i32.const 164) (i32.const 12))
    (local.set $n (i32.add (i32.const 12) (call $itoa (i32.add (local.get $out) (i32.const 12)) (local.get $l1))))
    (i32.store8 (i32.add (local.get $out) (local.get $n)) (i32.const 44))
    (local.set $n (i32.add (local.get $n) (i32.const 1)))
    (local.set $n (i32.add (local.get $n) (call $itoa (i32.add (local.get $out) (local.get $n)) (local.get $l2))))
    (call $log (local.get $out) (local.get $n)))

  ;; (handle, kind, request json) -> onRewardAdLoaded
  ;; {"track_id":"h<handle>","price":<price>,"req_uuid":"<request_id>-h<handle>", <request fields>}
  (func (export "ad_load_instance") (param $h i32) (param $kp i32) (param $kl i32) (param $jp i32) (param $jl i32)
    (local $out i32) (local $n i32) (local $p i32) (local $price i32) (local $rid i32) (local $rl i32)
    (if (i32.or (i32.lt_u (local.get $jl) (i32.const 3))
                (i32.ne (i32.load8_u (local.get $jp)) (i32.const 123)))
      (then
        (call $emit (local.get $h) (i32.const 75) (i32.const 15) (i32.const 122) (i32.const 42))
        (return)))
    ;; space_id mod 900, digit by digit; the price is 100 + that
    (local.set $p (call $find (local.get $jp) (local.get $jl) (i32.const 226) (i32.const 11)))
    (if (i32.ge_s (local.get $p) (i32.const 0))
      (then
        (local.set $p (i32.add (local.get $jp) (i32.add (local.get $p) (i32.const 11))))
        (block $end
          (loop $digit
            (br_if $end (i32.gt_u (i32.sub (i32.load8_u (local.get $p)) (i32.const 48)) (i32.const 9)))
            (local.set $price (i32.rem_u (i32.add (i32.mul (local.get $price) (i32.const 10))
              (i32.sub (i32.load8_u (local.get $p)) (i32.const 48))) (i32.const 900)))
            (local.set $p (i32.add (local.get $p) (i32.const 1)))
            (br $digit)))))
    ;; "change_ad" in the query of a request not from a change: this ad will ask for a change
    (local.set $p (call $strval (local.get $jp) (local.get $jl) (i32.const 186) (i32.const 9)))
    (if (i32.and (i32.ge_s (call $find (local.get $p) (global.get $vlen) (i32.const 195) (i32.const 9)) (i32.const 0))
                 (i32.ge_s (call $find (local.get $jp) (local.get $jl) (i32.const 204) (i32.const 22)) (i32.const 0)))
      (then (global.set $change (local.get $h))))
    (local.set $rid (call $strval (local.get $jp) (local.get $jl) (i32.const 237) (i32.const 14)))
    (local.set $rl (global.get $vlen))
    (local.set $out (call $alloc (i32.add (i32.mul (local.get $jl) (i32.const 2)) (i32.const 96))))
    (local.set $n (call $put (local.get $out) (i32.const 108) (i32.const 14)))
    (local.set $n (i32.add (local.get $n) (call $itoa (i32.add (local.get $out) (local.get $n)) (local.get $h))))
    (local.set $n (i32.add (local.get $n) (call $put (i32.add (local.get $out) (local.get $n)) (i32.const 251) (i32.const 10))))
    (local.set $n (i32.add (local.get $n) (call $itoa (i32.add (local.get $out) (local.get $n))
      (i32.add (i32.const 100) (local.get $price)))))
    (local.set $n (i32.add (local.get $n) (call $put (i32.add (local.get $out) (local.get $n)) (i32.const 261) (i32.const 13))))
    (local.set $n (i32.add (local.get $n) (call $put (i32.add (local.get $out) (local.get $n)) (local.get $rid) (local.get $rl))))
    (local.set $n (i32.add (local.get $n) (call $put (i32.add (local.get $out) (local.get $n)) (i32.const 274) (i32.const 2))))
    (local.set $n (i32.add (local.get $n) (call $itoa (i32.add (local.get $out) (local.get $n)) (local.get $h))))
    (i32.store16 (i32.add (local.get $out) (local.get $n)) (i32.const 0x2c22)) ;; ",
    (local.set $n (i32.add (local.get $n) (i32.const 2)))
    (memory.copy (i32.add (local.get $out) (local.get $n))
      (i32.add (local.get $jp) (i32.const 1)) (i32.sub (local.get $jl) (i32.const 1)))
    (call $emit (local.get $h) (i32.const 0) (i32.const 16)
      (local.get $out) (i32.add (local.get $n) (i32.sub (local.get $jl) (i32.const 1)))))

  ;; plays the ad through at once: show, valid show, complete, reward, then close, or for the ad
  ;; marked at load a change request (its close follows the change result)
  (func (export "ad_present_instance") (param $h i32)
    (call $emit (local.get $h) (i32.const 16) (i32.const 8) (i32.const 90) (i32.const 2))
    (call $emit (local.get $h) (i32.const 24) (i32.const 13) (i32.const 90) (i32.const 2))
    (call $emit (local.get $h) (i32.const 37) (i32.const 15) (i32.const 90) (i32.const 2))
    (call $emit (local.get $h) (i32.const 52) (i32.const 14) (i32.const 92) (i32.const 16))
    (if (i32.eq (local.get $h) (global.get $change))
      (then
        (global.set $change (i32.const 0))
        (call $emit (local.get $h) (i32.const 176) (i32.const 10) (i32.const 90) (i32.const 2)))
      (else (call $emit (local.get $h) (i32.const 66) (i32.const 9) (i32.const 90) (i32.const 2)))))

  ;; bidding notices have no answer event; they are logged
  (func (export "ad_send_win_notification_instance") (param $h i32) (param $p i32) (param $l i32)
    (call $log (local.get $p) (local.get $l)))
  (func (export "ad_send_loss_notification_instance") (param $h i32) (param $p i32) (param $l i32)
    (call $log (local.get $p) (local.get $l)))

  ;; (handle, success, code, message): the old ad's playback ends either way
  (func (export "on_change_ad_result_instance") (param $h i32) (param i32 i32 i32 i32)
    (call $emit (local.get $h) (i32.const 66) (i32.const 9) (i32.const 90) (i32.const 2)))
)
